/*
 * Lists the ways a client connection can end or fail to start, gives each a message for the user,
 * and turns a numeric code from a disconnect message into a reason.
 */
package com.bellavio.fgalpha.client;

public enum DisconnectReason
{
    CONNECTING_FAILED,
    CONNECTION_LOST,
    CONNECTION_ERROR,
    QUIT,
    KICKED,
    BANNED,
    FULL,
    TIMEOUT,
    ERROR,
    VERSION,
    NETWORK_FAILED,
    UNKNOWN_START_ERROR,
    UNKNOWN,
    CANCELED, 
    STREAM_PIPE_ERROR,
    RECONNECT,
    NO_MAP;
    
    /**
     * Only VERSION uses serverversion. RECONNECT and UNKNOWN have no case of their own, so they
     * fall through to default and return the constant's name, such as "RECONNECT".
     */
    public String getAsText(String serverversion)
    {
        switch(this)
        {
            case CONNECTING_FAILED:
                return "Connecting failed!";
            case CONNECTION_LOST:
                return "Connection lost!";
            case CONNECTION_ERROR:
                return "Cannot connect to this server!";
            case QUIT:
                return "You quit the game!";
            case KICKED:
                return "You got kicked!";
            case BANNED:
                return "You got banned!";
            case FULL:
                return "The server is full!";
            case TIMEOUT:
                return "Server timeout!";
            case ERROR:
                return "Protocol error!";
            case VERSION:
                // A null serverversion is concatenated as "null", giving "Server version differs
                // (null)!".
                return "Server version differs ("+serverversion+")!";
            case NETWORK_FAILED:
                return "Starting failed: Port in use!";
            case UNKNOWN_START_ERROR:
                return "Unknown start error occured!";
            case CANCELED:
                return "User cancelled the connecting!";
            case STREAM_PIPE_ERROR:
                return "Error starting the piped streams!";
            case NO_MAP:
                return "Map file could not be found!";
            default:
                return this.toString();
        }
    }
    
    /**
     * Only codes 0, 1 and 2 map to a specific reason. Any other value, including a negative one,
     * gives UNKNOWN and never throws; for example, 5 returns UNKNOWN.
     */
    public static DisconnectReason getReasonByDisconnectMessage(int reason)
    {
        switch(reason)
        {
            case 0:
                return KICKED;
            case 1:
                return BANNED;
            case 2:
                return VERSION;
            default:
                return UNKNOWN;
        }
    }
}
