package se.dorvavik.visneto.network;

public abstract class RestApiResultListener {

    /* Note! Only called when Async is used on RestAPI class */
    public void resultReceived(final RestApiResult apiResult) {
        if(apiResult.success()) {
            success(apiResult);
        }

        if (apiResult.timeout()) {
            timeout(apiResult);
        }

        if(apiResult.error()) {
            error(apiResult);
        }
    }

    /* Called if status code is 2xx.*/
    public void success(final RestApiResult apiResult) {}

    /* Called if status code is >= 300.*/
    public void error(final RestApiResult apiResult) {}

    /* Called if the result reports a timeout. */
    public void timeout(final RestApiResult apiResult) {}

}
