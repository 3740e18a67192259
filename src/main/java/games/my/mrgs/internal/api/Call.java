/*
 * One HTTP exchange; execute blocks the calling thread until the reply arrives or fails.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

public interface Call {

    HttpResponse execute() throws IOException;
}
