/*
 * Declares an empty interface in the API package, with no methods of its own.
 */
package app.music.api;

public interface ApiService {
}
