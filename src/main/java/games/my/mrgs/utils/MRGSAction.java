/*
 * Callback that receives an operation's result wrapped in an Optional.
 */
package games.my.mrgs.utils;

import games.my.mrgs.utils.optional.Optional;

public interface MRGSAction<T> {

    void execute(Optional<T> result);
}
