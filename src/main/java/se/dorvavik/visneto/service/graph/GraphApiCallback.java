/*
 * Receives the outcome of one asynchronous Graph request: a result, or a message with its
 * exception.
 */
package se.dorvavik.visneto.service.graph;

interface GraphApiCallback<T> {
    void onSuccess(T response);
    void onFailure(String message, Exception exception);
}
