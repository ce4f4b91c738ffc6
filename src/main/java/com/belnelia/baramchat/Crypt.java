/*
 * Transforms a packet's payload in place with a byte-wise XOR keyed by the byte at offset 4, a
 * 9-byte seed and the selected crypt_type. The 16-bit big-endian value at offsets 1–2, minus 2,
 * gives how many bytes to process, walking backward from the end of that range down to offset 5.
 * Because each step is an XOR with values that depend only on position and key, applying crypt
 * twice with the same state restores the data. The method returns the packet's total length, the
 * header value plus 3.
 */
package com.belnelia.baramchat;

public class Crypt {
	byte crypt_inc;
	byte crypt_type;
	/**
	 * Indexed by the remaining count modulo 9, so the seed repeats every 9 payload bytes.
	 */
	byte[] crypt_seed;
	public Crypt()
	{
		crypt_inc = 0;
		crypt_type = 0;
		crypt_seed = new byte[9];
	}
	// XORs the packet payload in place and returns the total packet length
	public int crypt(byte[] data)
	{
		int z,pos;
		byte key,key2;
		// Types 4 and 9 are processed as type 2.
		if (crypt_type==4) crypt_type=2;
		if (crypt_type==9) crypt_type=2;

		if (data == null || data.length < 5)
			throw new IllegalArgumentException("packet too short");
		// Example: bytes 0x00,0x0A at offsets 1–2 give z = 8, so offsets 12 down to 5 are
		// processed and crypt returns 13.
		z=(((data[1]&0x000000FF)<<8)|(data[2]&0x000000FF))-2;
		// The last processed index is z+4, so the array must be longer than that. A header value
		// below 2 is rejected.
		if (z < 0 || z+4 >= data.length)
			throw new IllegalArgumentException("packet length out of range");
		// The key byte sits just before the processed range, so it is never altered and stays
		// valid for reversing.
		key=data[4];
		pos=z+4;
		while(z!=0)
		{
			z--;
			// Position-derived second key: for example z = 20 gives 20/9 = 2.
			key2=(byte)((z&0x000000FF)/((crypt_type==4)?144:9));
			data[pos]^=crypt_seed[z%9];

			switch(crypt_type)
			{
			case 0:
				data[pos]=(byte)((key==key2?key:key^key2)^data[pos]);
				break;
			case 1:
				data[pos]=(byte)((((key&1)!=0)?~((key&0xFF)/2):(key&0xFF)/2)^data[pos]);
				data[pos]=(byte)((key==key2?128:((key2&1)!=0?~((key2&0xFF)/2):(key2&0xFF)/2))^data[pos]);
				break;
			case 2:
				data[pos]=(byte)((key==key2?~key:key^key2)^data[pos]);
				break;
			case 3:
				data[pos]=(byte)((((key&1)!=0)?~((Conv(key)+1)/2):Conv(key)/2)^data[pos]);
				data[pos]=(byte)((key==key2?255:((key2&1)!=0?~((Conv(key2)+1)/2):Conv(key2)/2))^data[pos]);
				break;
			case 4:
				if(key==key2)
					data[pos]^=key2;
				data[pos]^=(key2&0xFF)*(key2&0xFF);
				key2=(byte)((key&0xFF)/16);
				data[pos]^=(key2&0xFF)*(key2&0xFF);
				break;
			case 5:
				data[pos]=(byte)((key==key2?(key&0xFF)*2:(key&0xFF)*2^(key2&0xFF)*2)^data[pos]);
				break;
			case 6:
				data[pos]^=(key&0xFF)*2;
				data[pos]=(byte)((key==key2?255:(key2&0xFF)*2)^data[pos]);
				break;
			case 7:
				data[pos]=(byte)((key>=0?(key&0xFF)*2:~((key&0xFF)*2))^data[pos]);
				data[pos]=(byte)((key==key2?255:key2>=0?(key2&0xFF)*2:~((key2&0xFF)*2))^data[pos]);
				break;
			case 8:
				data[pos]=(byte)((key>=0?(key&0xFF)*2:~((key&0xFF)*2))^data[pos]);
				data[pos]=(byte)((key==key2?0:key2>=0?(key2&0xFF)*2:~((key2&0xFF)*2))^data[pos]);
				break;
			}
			pos--;
		}
		return (((data[1]&0x000000FF)<<8)|(data[2]&0x000000FF))+3;
	}
	/**
	 * Masks to the unsigned 0–255 value of a byte, since Java bytes are signed.
	 */
	public int Conv(int value)
	{
		return value & 0x000000FF;
	}
}
