/*
 * Lists the HTTP verbs GET, HEAD, POST and PUT as enum constants.
 */
package oceanic.connectivity;

public enum HttpRequestMethod {
    GET,
    HEAD,
    POST,
    PUT
}
