/*
 * Base of every module settings object; each subclass must supply a copy of itself.
 */
package games.my.mrgs;

/**
 * Settings of one optional module, handed to MRGService in code; they win over the module's
 * block in MRGService.xml.
 */
public abstract class MRGSModuleParams {

    public abstract MRGSModuleParams copy();
}
