package es.valridor.taximeter.presence;

public interface IPresenceListener {

    public void onPresenceConnection();

    /**
     * Callback executed when the thread has perceived that it's not connected anymore for sometime
     */
    public void onPresenceDisconnection();

    /**
     * Called when perceives that it has not been able to connect to the server.
     * It assumes that it is because there is no internet connection
     */
    public void onPresenceAway();

}
