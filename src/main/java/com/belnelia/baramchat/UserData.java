package com.belnelia.baramchat;

public class UserData {

	/**
	 * -1 means no shout slot is known; sendShout then sends nothing.
	 */
	public int slot = -1; //shout 에 사용
	public UserData(){
		
	}
}
