package se.dorvavik.visneto.network;

public abstract class RestApiResultListener {

    /* Note! Only called when Async is used on RestAPI class */
    public void resultReceived(final RestApiResult hostApiResult) {
        if(hostApiResult.success()) {
            success(hostApiResult);
        }

        if (hostApiResult.timeout()) {
            timeout(hostApiResult);
        }

        if(hostApiResult.error()) {
            error(hostApiResult);
        }
    }

    /* Called if status code is 2xx.*/
    public void success(final RestApiResult hostApiResult) {}

    /* Called if status code is >= 300.*/
    public void error(final RestApiResult hostApiResult) {}

    /* Called if the result reports a timeout. */
    public void timeout(final RestApiResult hostApiResult) {}

}
