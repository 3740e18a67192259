/*
 * Immutable two-value holder whose equality and hash code depend on both elements, with nulls
 * allowed.
 */
package games.my.mrgs.utils;

public class MRGSPair<F, S> {
    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object aThat) {
        if (!(aThat instanceof MRGSPair))
            return false;
        MRGSPair that = (MRGSPair) aThat;
        return objectsEquals(that.first, this.first) && objectsEquals(that.second, this.second);
    }

    private boolean objectsEquals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    @Override
    public int hashCode() {
        // XOR of the element hashes, with null counting as 0. So (a,b) and (b,a) hash alike, and
        // (x,x) hashes to 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        // Prints, for example, Pair{1 x}.
        return "Pair{" + "" + first + ' ' + second + "}";
    }
}
