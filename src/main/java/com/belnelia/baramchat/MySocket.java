/*
 * Runs a chat client over one TCP connection whose packets start with 0xAA, then a two-byte
 * big-endian length counting the bytes after this three-byte header, then an opcode. recv gathers
 * bytes into recvBuf, cuts whole packets and hands each to parse, which picks a parser by opcode
 * and often sends a reply. The opcode 3 replies are told apart by server_moved: the first
 * reconnects to a login server, the second to a map server. Each reconnect calls close then init
 * and puts the saved Crypt back, so cipher type and seed carry over to the new socket.
 */
package com.belnelia.baramchat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class MySocket {
	public Socket socket = null;
	public String ip;
	public int port;
	public DataOutputStream dos = null;
	public DataInputStream dis = null;
	public Crypt crt = null;
	public UserData ud = null;

	/**
	 * Holds received bytes not yet cut into packets; recvBufOffset is how many of them are valid.
	 */
	public byte[] recvBuf;
	public int recvBufOffset = 0;
	/**
	 * Outgoing packets are built in place here by the write overloads; each send method overwrites
	 * it from offset 0.
	 */
	public byte[] sendBuf;
	
	public byte[] socket_fd = null;	
	public byte[] SSID = null;
	byte[] map_ip = new byte[4];
	byte[] map_port = new byte[2];
	byte[] login_ip = new byte[4];
	byte[] login_port = new byte[2];
	public byte[] b_name = null;
	
	/**
	 * 0 before the login-server move, 1 before the map-server move, 2 afterwards, when opcode 3
	 * packets are ignored.
	 */
	public int server_moved = 0;
	
	public MySocket(String ip, int port) throws IOException{
		server_moved = 0;
		SSID = new byte[2]; 
		init(ip, port);
	}
	
	/**
	 * Connects with a 5 second timeout and sets a 1 second read timeout. It replaces the streams,
	 * both buffers and crt with new objects, so a caller that needs the old cipher must put it
	 * back afterwards.
	 */
	public void init(String ip, int port) throws IOException{
		this.ip = ip;
		this.port = port;
		socket = new Socket();
		System.out.println("IP: " + ip);
		System.out.println("Port: " + port);
		socket.connect(new InetSocketAddress(ip, port), 5000);
		socket.setSoTimeout(1000 ); //read function timeout limit 1sec. -> SocketTimeoutException
		
		recvBufOffset = 0;
		
		dos = new DataOutputStream(socket.getOutputStream());
		dis = new DataInputStream(socket.getInputStream());
		crt = new Crypt();
		
		recvBuf = new byte[65535];
		sendBuf = new byte[8192];
	}

	public void close() throws IOException{
		if(socket != null){
			socket.close();
			socket = null;
		}
		if(dos != null){
			dos.close();
			dos = null;
		}
		if(dis != null){
			dis.close();
			dis = null;
		}
		// Resetting the offset drops any partial packet, so bytes from the old socket never prefix
		// data from the next one.
		recvBufOffset = 0;
	}
	
	public void write(byte val, int offset){
		sendBuf[offset] = val;
	}
	
	// big-endian 4 bytes
	public void write(int val, int offset){
		sendBuf[offset++] = (byte)((val & 0xFF000000) >> 24);
		sendBuf[offset++] = (byte)((val & 0x00FF0000) >> 16);
		sendBuf[offset++] = (byte)((val & 0x0000FF00) >> 8);
		sendBuf[offset++] = (byte)((val & 0x000000FF) >> 0);
	}
	
	// big-endian 2 bytes
	public void write(short val, int offset){
		sendBuf[offset++] = (byte)((val & 0xFF00) >> 8);
		sendBuf[offset++] = (byte)((val & 0x00FF) >> 0);
	}
	
	public void send(int len) throws IOException{
		if(dos != null){
			dos.write(sendBuf, 0, len);
			dos.flush();
			// The counter rises once per packet actually written, and the send methods put it at
			// offset 4 of later packets.
			crt.crypt_inc++;
		}else
			System.out.println("dos is null!!");
	}
	
	/**
	 * Returns false only at end of stream; a read timeout, a bad first byte or an incomplete
	 * packet all return true, so callers can keep polling.
	 */
	public boolean recv() throws IOException{
		int readLen;
		try{
		readLen = dis.read(recvBuf, recvBufOffset, recvBuf.length-recvBufOffset);
		if (readLen < 0) return false; 
		}catch(SocketTimeoutException e){
			return true;
		}
		
		recvBufOffset += readLen;
		if(recvBufOffset <= 0) return true;
		// A wrong first byte discards everything buffered rather than searching for the next 0xAA.
		if(recvBuf[0] != (byte)0xAA){ //magic number check
			recvBufOffset = 0;
			return true;
		}
		if(recvBufOffset < 3) return true; //header not complete yet
		// Example: header AA 00 05 gives len 5 + 3 = 8, so the loop waits until 8 bytes are
		// buffered.
		int len = b2ul(recvBuf[1])*256 + b2ul(recvBuf[2]) + 3; //packet size = 2bytes (recvBuf[1], recvBuf[2]) 
			while(recvBufOffset >= 4 && len <= recvBufOffset){
				byte[] buf = new byte[len];
				System.arraycopy(recvBuf, 0, buf, 0, len);
			
				// Moves any bytes left after the packet to the front, so the next header again
				// starts at index 0.
				System.arraycopy(recvBuf, len, recvBuf, 0, recvBufOffset-len);
				recvBufOffset -= len;
				
				parse(buf);
				
				if(recvBufOffset < 3) return true; //header not complete yet
				len = b2ul(recvBuf[1])*256 + b2ul(recvBuf[2]) + 3;
			}
		return true;
	}
	
	public void parse(byte[] buf) throws IOException{
		if(buf.length < 4){ System.out.println("Packet is too short!"); return; }
		if(buf[0] != (byte)0xAA){ System.out.println("Not Baram server!"); return; }
		
		// Opcodes 0x7e, 0, 3, 0x60 and 0x1E are used without calling crt.crypt, while 0x56, 2,
		// 0x0a, 0x0d and 0x17 run it on the packet before use.
		switch(buf[3]){
		case 0x7e:
			System.out.println("CONNECTION SUCCESS");
			break;
		case 0:
			parseChangeCrypt(buf);
			sendCallServerList();
			break;			
		case 0x56:
			crt.crypt(buf);
			sendSelectServerList();
			break;		
		case 3:
			if(server_moved == 0){
				parseServerMove(buf);
				sendMoveLoginServer();
				server_moved = 1;
			}else if(server_moved == 1){
				parseMapLogin(buf);
				sendLoginMapServer();
				server_moved = 2;
				// Restarts the per-packet counter for the map-server connection.
				crt.crypt_inc = 0;
			}
			break;
		case 0x60:
			sendLoginAttempt();
			break;
		case 2:
			crt.crypt(buf);
			parseMessage(buf);
			break;
		case 0x0a:
			crt.crypt(buf);
			parseMapMessage(buf);
			break;
		case 0x0d:
			crt.crypt(buf);
			parseMapSay(buf);
			break;
		case 0x17:
			crt.crypt(buf);
			parseAddSpell(buf);
			break;
		case 0x1E:
			// A fresh UserData has slot -1, which keeps sendShout silent until parseAddSpell
			// records a slot.
			ud = new UserData();
			break;
		default:
			break;
		}
	}
		
	private String byte2hex(byte[] buf, int len){
		String str = "";
		
		for(int i=0; i<len; i++){
			str += String.format("0x%02X ", buf[i]);
		}
		return str;
	}
	
	public void sendVersionCheck() throws IOException{
		write((byte)0xAA, 0); //Packet Preamble: 0xAA
		write((short)0x07, 1);// Packet Length
		write((byte)0x00, 3); //Version Check: 0x00
		write((short)0xe307, 4);
		write((byte)0xd7, 6);
		write((byte)0x00, 7);
		write((byte)0x00, 8);
		write((byte)0x00, 9);
		
		// The length field 7 plus the three header bytes gives the 10 bytes sent.
		send(10);
    	System.out.println("VersionCheck()");
		System.out.println("[Send]: " + byte2hex(sendBuf, 10));
	}
	
	public void sendCallServerList() throws IOException {
		write((byte)0xAA, 0); //Packet Preamble: 0xAA
		
		write((short)0x04, 1);// Packet Length
		write((byte)0x57, 3);
		write(crt.crypt_inc, 4);
		
		write((byte)0x01, 5);
		write((byte)0x00, 6);
		
		crt.crypt(sendBuf);// encrypt
		send(7);
		crt.crypt(sendBuf);// decrypt
    	System.out.println("CallServerList()");
		System.out.println("[Send]: " + byte2hex(sendBuf, 7));
	}	
	
	public void sendSelectServerList() throws IOException {
		write((byte)0xAA, 0); //Packet Preamble: 0xAA
		
		write((short)0x05, 1);// Packet Length
		write((byte)0x57, 3);
		write(crt.crypt_inc, 4);
		
		write((byte)0x00, 5);
		write((byte)0x00, 6);
		write((byte)0x00, 7);
		
		crt.crypt(sendBuf);// encrypt
		send(8);
		crt.crypt(sendBuf);// decrypt
    	System.out.println("SelectServerList()");
		System.out.println("[Send]: " + byte2hex(sendBuf, 7));
	}		
	
	public void sendMoveLoginServer() throws IOException {
		write((byte)0xAA, 0); //Packet Preamble: 0xAA
		// The packet echoes the cipher type, the 9-byte seed and the socket_fd bytes taken from
		// parseServerMove, unencrypted. For 4 fd bytes the length is 18 and 21 bytes are sent.
		write((short)(14+socket_fd.length), 1);// Packet Length
		write((byte)0x10, 3);
		write(crt.crypt_type, 4);
		write((byte)0x09, 5); //crypt seed's length
		int i;
		for(i=0; i<9; i++) write(crt.crypt_seed[i],6+i);
		
		write((byte)socket_fd.length, 15); //socket fd's length
		for(i=0; i<socket_fd.length; i++) write(socket_fd[i],16+i);
		write((byte)0x00,16+socket_fd.length); //for null character
		
		send(17+socket_fd.length); //p[0]~p[16+socket_fd.length]
		System.out.println("MoveLoginServer()");
		System.out.println("[Send]: " + byte2hex(sendBuf, 17+socket_fd.length));
	}
	
	public void sendLoginAttempt() throws IOException {
		String accountID = ChatActivity.accountID;
		String accountPW = ChatActivity.accountPW;

		// Both strings are encoded as EUC-KR, and each byte array's length goes in a single count
		// byte before it.
		byte[] b_accountID = accountID.getBytes("euc-kr");
		byte[] b_accountPW = accountPW.getBytes("euc-kr");

		System.out.println("accountID: " + b_accountID.length + ", " + accountID + ", " + byte2hex(b_accountID, b_accountID.length));
		System.out.println("accountPW: " + b_accountPW.length);
		
		write((byte)0xAA, 0); //Packet Preamble: 0xAA
		write((short)(3+1+b_accountID.length+1+b_accountPW.length), 1);// Packet Length | 3:heading, 1:count of AccountID, accountID length, 1:count of AccountPW, accountPW length
		write((byte)0x03,3); //Login Attempt: 0x03

		
		write(crt.crypt_inc, 4);

		write((byte)b_accountID.length, 5); //accountID length
		int i;
		for(i=0; i<b_accountID.length; i++) write(b_accountID[i],6+i);

		write((byte)b_accountPW.length, 6+b_accountID.length); //accountPW length
		for(i=0; i<b_accountPW.length; i++) write(b_accountPW[i],6+1+b_accountID.length+i);

		write((byte)0x00, 6+1+b_accountID.length+b_accountPW.length); //in the last is 0x00
		
		crt.crypt(sendBuf);
		// Equals the length field plus 3; for a 5-byte ID and 6-byte password the field is 16 and
		// 19 bytes are sent.
		send(1+1+1+b_accountID.length+1+b_accountPW.length + 4);
		crt.crypt(sendBuf);// decrypt
    	System.out.println("LoginAttempt()");
		System.out.println("[Send]: " + byte2hex(sendBuf, 6+b_accountID.length));
	}
	
	public void sendLoginMapServer() throws IOException {
		write((byte)0xAA, 0); //Packet Preamble: 0xAA
		// Resends the login IP, login port, SSID and name bytes exactly as parseMapLogin copied
		// them, so their byte order is the server's own. A 6-byte name gives length 28 and 31
		// bytes sent.
		write((short)(21+1+b_name.length), 1);// Packet Length
		write((byte)0x10, 3);
		write(crt.crypt_type, 4);
		write((byte)0x09, 5); //crypt seed's length
		
		int i;
		for(i=0; i<9; i++) write(crt.crypt_seed[i],6+i);
		for(i=0; i<4; i++) write(login_ip[i],15+i); 
		for(i=0; i<2; i++) write(login_port[i],19+i);
		for(i=0; i<2; i++) write(SSID[i],21+i);
		
		write((byte)b_name.length, 23); //count of name length
		for(i=0; i<b_name.length; i++) write(b_name[i],24+i);
		write((byte)0x00,24+b_name.length); //for null character
		send(25+b_name.length);
		System.out.println("LoginMapServer()" + " ... Name: " + new String(b_name));
		System.out.println("[Send]: " + byte2hex(sendBuf, 25+b_name.length));
	}
	
	public void sendOption(int option) throws IOException{
		write((byte)0xAA, 0); //Packet Preamble: 0xAA
		write((short)0x04, 1);// Packet Length
		write((byte)0x1B, 3); //Option: 0x1B
		write(crt.crypt_inc, 4);
		write((byte)option, 5);
		write((byte)0x00, 6);

		crt.crypt(sendBuf);// encrypt
		send(7);
		crt.crypt(sendBuf);// decrypt
    	System.out.println("Option()" + " ... ");
		System.out.println("[Send]: " + byte2hex(sendBuf, 7));
	}
	
	public void sendShout(String msg) throws IOException {
		// Without UserData or a recorded spell slot nothing is sent and no error is raised.
		if(ud == null || ud.slot < 0) return;
		byte[] b_msg = msg.getBytes("euc-kr");
		
		write((byte)0xAA, 0); //Packet Preamble: 0xAA
		write((short)(4+b_msg.length), 1);// Packet Length
		write((byte)0x0F, 3); //0x0F: shout
		write(crt.crypt_inc, 4);
		write((byte)ud.slot, 5); //spell slot
		
		
		
		for(int i=0; i<b_msg.length; i++) write(b_msg[i],6+i);
		write((byte)0x00, 5+1+b_msg.length); //in the last is 0x00
		
		crt.crypt(sendBuf);// encrypt
		// Length field 4 + n plus the header gives 7 + n, covering the slot byte, the text and the
		// trailing zero.
		send(7+b_msg.length);
	}
	
	public void sendWhisper(String target, String msg) throws IOException {
		byte[] b_target = target.getBytes("euc-kr");
		byte[] b_msg = msg.getBytes("euc-kr");
		
		write((byte)0xAA, 0); //Packet Preamble: 0xAA
		write((short)(3+1+b_target.length+1+b_msg.length), 1);// Packet Length | 3:heading, 1:count of target, target length, 1:count of msg, msg length
		write((byte)0x19, 3); //25: whisper

		write(crt.crypt_inc, 4);

		write((byte)b_target.length, 5); //target length
		int i;
		for(i=0; i<b_target.length; i++) write(b_target[i],6+i);

		write((byte)b_msg.length, 6+b_target.length); //msglength
		for(i=0; i<b_msg.length; i++) write(b_msg[i],6+1+b_target.length+i);

		write((byte)0x00, 6+1+b_target.length+b_msg.length); //in the last is 0x00

		crt.crypt(sendBuf);// encrypt
		send(1+1+1+b_target.length+1+b_msg.length + 4);
	}
	
	public void sendSay(String msg, int type) throws IOException {
		byte[] b_msg = msg.getBytes("euc-kr");
		
		write((byte)0xAA, 0); //Packet Preamble: 0xAA
		write((short)(3+1+1+b_msg.length), 1);// Packet Length
		write((byte)0x0E, 3); //0x0E: say
		write(crt.crypt_inc, 4);
		// Non-negative odd types send 1 and even types send 0.
		write((byte)(type%2), 5); //friendly/normal
		write((byte)b_msg.length, 6); //msgLength
		for(int i=0; i<b_msg.length; i++) write(b_msg[i],7+i);

		write((byte)0x00, 6+1+b_msg.length); //in the last is 0x00

		crt.crypt(sendBuf);// encrypt
		// Equals length field 5 + n plus 3: opcode, counter, type, count byte, text and trailing
		// zero.
		send(1+1+1+b_msg.length+1+4);
	}
	
	public void sendPing() throws IOException {
		write((byte)0xAA, 0); //Packet Preamble: 0xAA
		write((short)3, 1);// Packet Length
		write((byte)0xFE, 3); //0xFE: ping
		write(crt.crypt_inc, 4);
		write((byte)0x00, 5);

		crt.crypt(sendBuf);// encrypt
		send(6);
	}
	
	
	public void parseChangeCrypt(byte[] buf) throws IOException{
		// A packet of exactly 7 bytes means the server refused the connection, so a finishing
		// toast is shown instead of reading cipher settings.
		if(buf.length == 7){
			ChatActivity.ca.addToastWithFinish("서버에서 모바일 기기 접속을 차단하였습니다.");
			return;
		}
		
		if(buf.length < 20){ System.out.println("Packet is too short!"); return; }
		
		crt.crypt_type = buf[9];
		// The cipher type is at offset 9 and the 9-byte seed at offsets 11 to 19, hence the
		// 20-byte minimum.
		System.arraycopy(buf, 11, crt.crypt_seed, 0, 9);
		System.out.println("Cryption type = " + crt.crypt_type + ", Cryption seed = " + byte2hex(crt.crypt_seed, 9));
	}
	
	public void parseServerMove(byte[] buf) throws IOException{
		if(buf.length < 23 || 23 + b2ul(buf[22]) > buf.length){
			throw new IOException("Malformed server move packet");
		}
		// The IP bytes are stored low octet first: bytes 4..7 holding 1, 0, 0, 127 give 127.0.0.1.
		// The port is big-endian at 8..9.
		String login_ip = b2ul(buf[7]) + "." + b2ul(buf[6]) + "." + b2ul(buf[5]) + "." + b2ul(buf[4]);
		int login_port = b2ul(buf[8])*256+b2ul(buf[9]);
		// The fd count at offset 22 is checked above against the packet size, so the copy from
		// offset 23 stays in bounds.
		socket_fd = new byte[b2ul(buf[22])];
		
		for(int i=0; i<socket_fd.length; i++) socket_fd[i] = buf[i+23];
		
		System.out.println("IP: " + login_ip + ", port: " + login_port);		

		// keep the negotiated cipher across the reconnect
		Crypt _crt = this.crt;
		close();
		init(login_ip, login_port);
		this.crt = _crt;
	}

	public void parseMessage(byte[] buf) throws IOException{
		if(buf.length < 7){ System.out.println("Packet is too short!"); return; }
		
		int len = b2ul(buf[6]);
		if(7 + len > buf.length){ System.out.println("Packet is too short!"); return; }
		byte[] b_msg = new byte[len];
		System.arraycopy(buf, 7, b_msg, 0, len);
		String msg = new String(b_msg, "euc-kr");
    	
		// Text of zero or one byte means success: the loading dialog is dismissed and cleared and
		// a short toast is shown; longer text goes through the finishing toast.
		if(len <= 1){ 
			msg = new String("접속 성공!".getBytes("euc-kr"), "euc-kr");
			if(ChatActivity.loadingDialog != null){
				ChatActivity.loadingDialog.dismiss();
			}
			ChatActivity.loadingDialog = null;			
			ChatActivity.ca.addToast(msg);
		}else{
			ChatActivity.ca.addToastWithFinish(msg);
		}
	}
	
	public void parseMapLogin(byte[] buf) throws IOException{
		if(buf.length < 31 || 31 + b2ul(buf[30]) > buf.length){
			throw new IOException("Malformed map login packet");
		}
		// Layout: map IP 4..7, map port 8..9, login IP 22..25, login port 26..27, SSID 28..29,
		// name count 30, name from 31.
		System.arraycopy(buf, 4, map_ip, 0, 4);
		System.arraycopy(buf, 8, map_port, 0, 2);
		System.arraycopy(buf, 22, login_ip, 0, 4);
		System.arraycopy(buf, 26, login_port, 0, 2);
		for(int i=0; i<2; i++) SSID[i] = buf[i+28];
		
		int name_len = b2ul(buf[30]);
		b_name = new byte[name_len];
		System.arraycopy(buf, 31, b_name, 0, name_len);
		
		System.out.println("IP: " + map_ip + ", port: " + map_port);
		
		Crypt _crt = this.crt;
		close();
		// The map address is turned into a string with byte2ip and a port with byte2short before
		// reconnecting.
		init(byte2ip(map_ip), byte2short(map_port));
		this.crt = _crt;
	}
	
	public void parseAddSpell(byte[] buf) throws IOException{
		if(ud == null) return;
		if(buf.length < 8 || 8 + b2ul(buf[7]) > buf.length){ System.out.println("Packet is too short!"); return; }
/*
 * 0 ~ 4: 서버 주고받는 기본 헤더
 * 5: slot id
 * 6: spell type
 * 7: spell name length
 * 8 ~ : spell name + desc.
 */		int slot_id = buf[5];
		int spell_type = buf[6];
		byte[] b_spellName = new byte[b2ul(buf[7])];
		
		System.arraycopy(buf, 8, b_spellName, 0, b_spellName.length);
		String spellName = new String(b_spellName, "euc-kr");
		 
		System.out.println("SpellName: " + spellName);

		// Only a name starting with the fixed three-character spell name and with spell type 0x01
		// sets the shout slot; other spells are logged and ignored.
		if(spellName.length() >= 3 && spellName.substring(0,3).equals("사자후")){
			if(spell_type == 0x01) ud.slot = slot_id;
		}
	}
	
	public void parseMapMessage(byte[] buf) throws IOException{
		if(buf.length < 8){ System.out.println("Packet is too short!"); return; }
		
		int type = buf[5];
		// Two-byte big-endian text length at 6..7; text starts at 8, so a length over buf.length -
		// 8 logs an error of type 0x0B instead.
		int len = b2ul(buf[6]) * 256 + b2ul(buf[7]);
		
		if(len > buf.length - 8){
			ChatActivity.ca.addLog("Error: parseMapMessage(" + crt.crypt_type + ", " + buf[4] + "):\n" + len + ", " + buf.length, 0x0B);			
		}else{
			byte[] b_msg = new byte[len];
			System.arraycopy(buf, 8, b_msg, 0, len);
			String msg = new String(b_msg, "euc-kr");

			ChatActivity.ca.addLog(msg, type);
		}
	}

	public void parseMapSay(byte[] buf) throws IOException{
		if(buf.length < 11){ System.out.println("Packet is too short!"); return; }
		
		// buf[5] is signed, so the remainder ranges from -3 to 3 and the logged type from 997 to
		// 1003.
		int type = buf[5] % 4;
		int len = b2ul(buf[10]);
		if(len > buf.length - 11){
			ChatActivity.ca.addLog("Error: parseMapSay(" + crt.crypt_type + ", " + buf[4] + "):\n" + len + ", " + buf.length, 0x0B);			
		}else{
			byte[] b_msg = new byte[len];
			System.arraycopy(buf, 11, b_msg, 0, len);
			String msg = new String(b_msg, "euc-kr");

			ChatActivity.ca.addLog(msg, 1000+type);
		}
	}

	static private int b2ul(byte b){
		// Reads the byte as unsigned, for example (byte)0xAA gives 170 rather than -86.
		return b & 0xFF;
	}

	private String byte2ip(byte[] buf){
		return b2ul(buf[3]) + "." + b2ul(buf[2]) + "." + b2ul(buf[1]) + "." + b2ul(buf[0]);
	}
	
	private int byte2short(byte[] buf){
		return b2ul(buf[0])*256 + b2ul(buf[1]);
	}
	

}
