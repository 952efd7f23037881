/*
 * Builds one HTTP request with Apache HttpClient, runs it synchronously and folds the outcome into
 * a RestQueryResponse. The constructor fixes the method and URI, and addHeader and addEntity fill
 * in the request. Each execute call sends it through a client built for that call alone. A failure
 * during execution comes back as a response object rather than as an exception.
 */
package dksh.web;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * 可执行 REST 查询
 */
public class RestQuery {

  final HttpEntityEnclosingRequestBase httpRequest;

  /**
   * Only GET, POST, PUT, PATCH and DELETE pass, compared after upper-casing, so "post" becomes
   * "POST". Anything else throws IllegalArgumentException before the URI is parsed.
   */
  public RestQuery(final String method, String uri) throws URISyntaxException {
    String upperMethod = method.toUpperCase();
    if ( !"GET".equals( upperMethod ) && !"POST".equals( upperMethod )
        && !"PUT".equals( upperMethod ) && !"PATCH".equals( upperMethod )
        && !"DELETE".equals( upperMethod ) ) {
      throw new IllegalArgumentException( "method type not supported : " + upperMethod );
    }

    // This anonymous entity-enclosing request reports whichever verb was chosen, so even a GET or
    // DELETE can carry a body set through addEntity.
    httpRequest = new HttpEntityEnclosingRequestBase() {
      @Override
      public String getMethod() {
        return upperMethod;
      }
    };
    httpRequest.setURI( new URI( uri ) );
    // Asks the server to drop the connection after the reply, which matches the one-shot client
    // created in execute.
    httpRequest.setHeader( "Connection", "close" );
  }

  public void addHeader(final String header, final String headerContent) {
    httpRequest.addHeader( header, headerContent );
  }

  public void addEntity(final String contentType, final Object content) {
    // The body is the content's toString() with UTF-8 declared as its charset. A second call
    // replaces the first body.
    httpRequest.setEntity( new StringEntity( content.toString(), ContentType.create( contentType, Consts.UTF_8 ) ) );
  }

  public RestQueryResponse execute() {
    return execute( 60 );
  }

  public RestQueryResponse execute(final int timeout) {
    // The timeout is given in seconds and feeds all three limits in milliseconds, so the default
    // 60 gives 60000 ms each.
    RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout( timeout * 1000 )
        .setConnectTimeout( timeout * 1000 ).setSocketTimeout( timeout * 1000 ).build();

    Debug.setLog( DebugItem.WEB, 8, "Rest", "Executing " + httpRequest.getMethod() + " request : " + httpRequest.getURI()
        + " (" + httpRequest.getProtocolVersion() + ")" );
    // try-with-resources closes the client only after the body has been read into a String.
    try ( CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig( requestConfig ).build() ) {

      HttpResponse response = httpClient.execute( httpRequest );
      Debug.setLog( DebugItem.WEB, 8, "Rest", "Result = " + response.getStatusLine() );

      HttpEntity entity = response.getEntity();
      if ( null != entity ) {
        return new RestQueryResponse( response.getStatusLine(), EntityUtils.toString( entity, "UTF-8" ) );
      }

      return new RestQueryResponse( response.getStatusLine(), null );

    }
    catch (Exception e) {
      // Any failure, including a timeout, yields status -1 with the exception message as the
      // reason.
      return new RestQueryResponse( e.getMessage() );
    }

  }

}
