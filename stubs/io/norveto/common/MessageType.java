// Stand-in for the platform SDK: the kinds of message a namespace logs.
package io.norveto.common;

public enum MessageType {
    COMMAND, EVENT, QUERY, RESULT, ERROR, METRICS, SCHEDULE, WEBREQUEST, WEBRESPONSE, CUSTOM, DOCUMENT, NOTIFICATION
}
