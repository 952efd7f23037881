/*
 * Declares one callback that receives MCP data as an int array.
 */
package dksh.dataport.protocol.mcp;

public interface McpListener {

    void mcpDataArrived(int[] data);
}
