/*
 * Marker interface with no members; it declares no behaviour.
 */
package games.my.mrgs.gc.data;

public interface ITestDataProvider {
}
