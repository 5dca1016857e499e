/*
 * Receives the device authorization outcome: verificationDetails first, then success or failed.
 */
package se.dorvavik.visneto.service.google;

public interface GoogleAuthenticationListener
{
  public void verificationDetails(GoogleVerificationDetails googleVerificationDetails );
  public void success(GoogleToken token);
  public void failed(String message);
}
