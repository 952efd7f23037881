/*
 * Maps named services to fixed TCP or UDP port numbers, each constant holding the number passed to
 * its constructor and exposing it through getPort.
 */
package dksh;

/*
* Reserved service port numbers
*/
public enum ServicesPortRegister {

	ECHO(7),
	FTP_DATA(20),
	FTP_CONTROL(21),
	TELNET(23),
	SMTP(25),
	HTTP(80),
	POP3(110),
	NTP(123),
	DUMMY_NTP(125),
	HTTPS(443),
	MODBUS(502),
	FTP_DATA_TLS_SSL(989),
	FTP_CONTROL_TLS_SSL(990),
	TELNET_TLS_SSL(992),
	PMS3000_DEFAULT_TARIFF_PORT(1000),
	RMI(1099),
	CAMERA_LIVE_STREAM(3072),
	MYSQL_1(3306),
	MYSQL_2(3307),
	MYSQL_3(3308),
	MYSQL_4(3309),
	DATA_EXCHANGE_1(3553),
	DATA_EXCHANGE_2(3554),
	DATA_EXCHANGE_3(3555),
	DATA_EXCHANGE_4(3556),
	VIRTUAL_IO_BOARD(4277),
	LORAWAN(4282),
	VNC(5900),
	DANNY_STYLE_7188(7188),
	KEYTOP_SERVER(7799),
	WEB_SCREEN(8008),
	WEB_SOCKET(8080),
	OCPP_SERVER(8088),
	OCPP_SERVER_WS(8090),
	FIELDNET(8099),
	TASK_SCHEDULER_REFRESH_TRIGGER(8585),
	SUPERCOM_UDP_1(27694),
	SUPERCOM_UDP_2(27695),
	SUPERCOM_UDP_3(28123),
	SUPERCOM_UDP_4(28124),
	BACNET_0(47808),
	BACNET_1(47809);

	private final int port;
	
	/**
	 * The port is stored as given, with no range or uniqueness check among the constants.
	 */
	ServicesPortRegister(int port){
		this.port = port;
	}
	
	public int getPort(){
		return port;
	}
	
}
