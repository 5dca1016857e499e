/*
 * Callback for a token refresh: the new token, or the failure's message.
 */
package se.dorvavik.visneto.service.google;

public interface GoogleRefreshTokenListener
{
  void success(GoogleToken token);
  void failed(String message);
}
