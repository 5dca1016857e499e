/*
 * Wraps the outcome of one Google API call, either OK with a JSON body or ERROR with an exception.
 * GoogleApi branches on isValid() and then reads getJSON() or getException(); an OK result has a
 * null exception.
 */
package se.dorvavik.visneto.service.google;

import org.json.JSONObject;

public class GoogleApiNetResult
{
  public static final int HTTP_OK = 200;

  private JSONObject jsonObject;

  private Result result;

  private Exception exception;

  public JSONObject getJSON()
  {
    return jsonObject;
  }

  public boolean isValid()
  {
    return result == Result.OK;
  }

  public Exception getException()
  {
    return exception;
  }

  private GoogleApiNetResult(Exception exception)
  {
    this.exception = exception;
    result = Result.ERROR;
  }

  /**
   * OK needs non-null JSON that is not "{}" plus code HTTP_OK. For example, of(json, 404) is ERROR
   * with the body and code in its message, and of(200) is ERROR because its JSON is null.
   */
  private GoogleApiNetResult(JSONObject jsonObject, int responseCode)
  {
    if (jsonObject == null || "".equals(jsonObject.toString()) || "{}".equals(jsonObject.toString()))
    {
      result = Result.ERROR;
      exception = new IllegalArgumentException("Json object is null or empty. ResponseCode =  " + responseCode);
    }
    else if (responseCode != HTTP_OK)
    {
      result = Result.ERROR;
      exception = new IllegalArgumentException(jsonObject.toString() + " ResponseCode =  " + responseCode);
    }
    else
    {
      this.jsonObject = jsonObject;
      result = Result.OK;
    }
  }

  public static GoogleApiNetResult of(Exception exception)
  {
    return new GoogleApiNetResult(exception);
  }

  public static GoogleApiNetResult of(JSONObject jsonObject, int responseCode)
  {
    return new GoogleApiNetResult(jsonObject, responseCode);
  }

  public static GoogleApiNetResult of(JSONObject jsonObject)
  {
    return new GoogleApiNetResult(jsonObject, HTTP_OK);
  }

  public static GoogleApiNetResult of(int responseCode)
  {
    return new GoogleApiNetResult(null, responseCode);
  }

  /**
   * For end, an empty or null body means success: the result is OK but has null JSON and a null
   * exception, so getJSON() gives nothing here.
   */
  public static GoogleApiNetResult onEndEvent(String responseBody)
  {
    if(responseBody !=null && !responseBody.isEmpty())
    {
      return new GoogleApiNetResult(new Exception("End event should not return non empty string!"));
    }
    GoogleApiNetResult result = new GoogleApiNetResult();
    result.result = Result.OK;
    return result;
  }

  /**
   * Same rule as onEndEvent.
   */
  public static GoogleApiNetResult onDeleteEvent(String responseBody)
  {
    if(responseBody !=null && !responseBody.isEmpty())
    {
      return new GoogleApiNetResult(new Exception("Delete event should not return non empty string!"));
    }
    GoogleApiNetResult result = new GoogleApiNetResult();
    result.result = Result.OK;
    return result;
  }

  private GoogleApiNetResult()
  {

  }

  public enum Result {OK,ERROR}
}
