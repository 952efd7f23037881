/*
 * Holds the immutable result of a REST call: status code, reason phrase and body text. When no
 * reply arrived, it holds status -1 with the exception message instead.
 */
package dksh.web;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import org.apache.http.StatusLine;

public class RestQueryResponse {
  
  public final int statusCode;
  public final String reason;
  public final String entity;

  public RestQueryResponse(final StatusLine status, final String entity) {
    Debug.setLog( DebugItem.WEB, 9, "Rest", "Entity", entity );

    this.statusCode = status.getStatusCode();
    this.reason = status.getReasonPhrase();
    this.entity = entity;
  }

  public RestQueryResponse(final String exceptionMessage) {
    this.statusCode = -1;
    this.reason = exceptionMessage;
    this.entity = null;
  }

  public boolean isOK() {
    // Any 2xx code counts as success, and the -1 failure code never does.
    return statusCode >= 200 && statusCode <= 299;
  }

  public int getStatusCode() {
    return statusCode;
  }
  
  public String getResult() {
    return reason;
  }

  public String getEntity() {
    return entity;
  }

}
