package dksh.web;

/**
 * 当 WebSocket 连接收到数据的回调
 */
public interface WebSocketListener {

  /**
   * The frame's getOpType tells the opening event, opCode -1, apart from a received message.
   */
  public void webSocketFrameReceived(WebSocketFrame frame);

}
