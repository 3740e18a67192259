/*
 * An optional backend hook: BillingWrapper calls startConnection only on bases that implement it.
 */
package games.my.mrgs.billing;

/**
 * Backend that connects to its store service after it is chosen.
 */
interface BillingStarter {
    void startConnection();
}
