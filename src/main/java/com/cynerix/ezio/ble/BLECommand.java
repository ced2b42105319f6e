package com.cynerix.ezio.ble;

/**
 * Fixed 20-byte packets. Text tags sit at the start as ASCII codes, and marker bytes sit at the
 * end. These arrays are shared, so a write into one is seen by every later user.
 */
public class BLECommand {
	//0xEEEEh ==> 0xEE:Link,0xEE:Link
	public static final byte[] Link_Command_Write = new byte[20]; 
	/**
	 * Same bytes as Link_Command_Write, so the expected reply echoes the request.
	 */
	public static final byte[] Link_Command_Read = new byte[20]; 
	//Get Setting : 0xEEEEh ==>0xEE:Command,0xEE:Command
	public static final byte[] Get_Setting_Write = new byte[20]; 
	//Get All Run Data ==> "RUN"
	public static final byte[] Get_All_Run_Data_Write = {82,85,78,0,0,0,0,0,0,0
		   													,0,0,0,0,0,0,0,(byte) 255,(byte) 255,(byte) 251};
	//Get One Run Data ==> "RUN"
	public static final byte[] Get_One_Run_Data_Write = {82,85,78,0,0,0,0,0,0,0
	   														,0,0,0,0,0,0,0,(byte) 255,(byte) 1,(byte) 251};
	/**
	 * Shares its last three bytes with Get_One_Run_Data_Write (255, 1, 251). Indices 3 to 17 hold
	 * 0xFF here, where the request holds zeros.
	 */
	public static final byte[] Get_None_Run_Data_Read = {82,85,78,(byte) 255,(byte) 255
		   														,(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255
		   														,(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255
		   														,(byte) 255,(byte) 255,(byte) 255,(byte) 1,(byte) 251};
	//Get All Daily  Data ==> "DAILY",Plus=250
	public static final byte[] Get_All_Daily_Data_Write = {68,65,73,76,89,0,0,0,0,0,0,0,0,0,0,0,0,0,0,(byte) 250};
	//Get One Daily  Data ==> "DAILY",Plus=250
	public static final byte[] Get_One_Date_Data_Write = {68,65,73,76,89,0,0,0,0,0,0,0,0,0,0,0,0,0,0,(byte) 250};
	/**
	 * "DAILY" at 0 to 4, zeros at 5 to 7, 0xFF at 8 to 18, and 250 at the end, matching the
	 * request's last byte.
	 */
	public static final byte[] Get_None_Date_Data_Read = {68,65,73,76,89,0,0,0,(byte)255,(byte) 255,(byte) 255,(byte) 255
		   															,(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte)250};
	//Get All Sleep  Data = "SLEEP",Plus=252
	public static final byte[] Get_All_Sleep_Data_Write = {83,76,69,69,80,0,0,0,0,0,0,0,0,0,0,0,0,0,0,(byte)252};
	//Get One Sleep  Data = "SLEEP",Plus=252
	public static final byte[] Get_One_Sleep_Data_Write = {83,76,69,69,80,0,0,0,0,0,0,0,0,0,0,0,0,0,0,(byte)252};
	/**
	 * Same layout as Get_None_Date_Data_Read, with "SLEEP" and a final byte of 252.
	 */
	public static final byte[] Get_None_Sleep_Data_Read = {83,76,69,69,80,0,0,0,(byte) 255,(byte) 255,(byte) 255,(byte) 255,
																			(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 252};
	//0xFF in all 20 bytes
	public static final byte[] End_Code_Read = {(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255
		, (byte) 255, (byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255
		, (byte) 255, (byte) 255,(byte) 255,(byte) 255,(byte) 255,(byte) 255};
	
	//Delete All Data =FFFFFD
	public static final byte[] Delete_All_Data_Write = new byte[20];
	/**
	 * Same bytes as the write packet: FF FF FD at indices 17 to 19.
	 */
	public static final byte[] Delete_All_Data_Read = new byte[20];
	
	//End Connect BLE
	public static final byte[] End_Connect_BLE_Write = new byte[20];
	/**
	 * "END" in the first three bytes, both ways.
	 */
	public static final byte[] End_Connect_BLE_Read = new byte[20];
	
	//Get Current Data (CURRENT: String in Ascii)
	public static final byte[] Get_Current_Data_Write = new byte[20];
	
	//Set Stride =>REGU + Stride
	public static final byte[] Set_Stride = new byte[20];
	
	static {
		//Link Command
		Link_Command_Write[0] = (byte)0xee; Link_Command_Write[1] = (byte)0xee;
		//Link Command
		Link_Command_Read[0] = (byte)0xee; Link_Command_Read[1] = (byte)0xee;
		//Get Setting Command
		Get_Setting_Write[18] = (byte)0xee; Get_Setting_Write[19] = (byte)0xee;
		//Get All Run Data
		Get_All_Run_Data_Write[0] = (byte)'R';   Get_All_Run_Data_Write[1] = (byte)'U';    Get_All_Run_Data_Write[2] = (byte)'N';
		//Get One Run Data
		Get_One_Run_Data_Write[0] = (byte)'R';   Get_One_Run_Data_Write[1] = (byte)'U';    Get_One_Run_Data_Write[2] = (byte)'N';
		//Get One Date Data
		Get_One_Date_Data_Write[0] = (byte)'D';   Get_One_Date_Data_Write[1] = (byte)'A';   Get_One_Date_Data_Write[2] = (byte)'I';
		// These letters are already in the array literals, so rewriting them leaves the contents
		// unchanged.
		Get_One_Date_Data_Write[3] = (byte)'L';   Get_One_Date_Data_Write[4] = (byte)'Y';
		//Get All Daily Data
		Get_All_Daily_Data_Write[0] = (byte)'D';   Get_All_Daily_Data_Write[1] = (byte)'A';   Get_All_Daily_Data_Write[2] = (byte)'I';
		Get_All_Daily_Data_Write[3] = (byte)'L';   Get_All_Daily_Data_Write[4] = (byte)'Y';
		//Get None Date Data
		Get_None_Date_Data_Read[0] = (byte)'D';   Get_None_Date_Data_Read[1] = (byte)'A';   Get_None_Date_Data_Read[2] = (byte)'I';
		Get_None_Date_Data_Read[3] = (byte)'L';   Get_None_Date_Data_Read[4] = (byte)'Y';
		//Get All Sleep Data
		Get_All_Sleep_Data_Write[0] = (byte)'S';   Get_All_Sleep_Data_Write[1] = (byte)'L';   Get_All_Sleep_Data_Write[2] = (byte)'E';
		Get_All_Sleep_Data_Write[3] = (byte)'E';   Get_All_Sleep_Data_Write[4] = (byte)'P';
		//Get One Sleep Data
		Get_One_Sleep_Data_Write[0] = (byte)'S';   Get_One_Sleep_Data_Write[1] = (byte)'L';   Get_One_Sleep_Data_Write[2] = (byte)'E';
		Get_One_Sleep_Data_Write[3] = (byte)'E';   Get_One_Sleep_Data_Write[4] = (byte)'P';  
		//Get None Sleep Data
		Get_None_Sleep_Data_Read[0] = (byte)'S';   Get_None_Sleep_Data_Read[1] = (byte)'L';   Get_None_Sleep_Data_Read[2] = (byte)'E';
		Get_None_Sleep_Data_Read[3] = (byte)'E';   Get_None_Sleep_Data_Read[4] = (byte)'P';
		//Delete All Data
		Delete_All_Data_Read[17] = (byte)0xff; Delete_All_Data_Read[18] = (byte)0xff; Delete_All_Data_Read[19] = (byte)0xfd;
		Delete_All_Data_Write[17] = (byte)0xff; Delete_All_Data_Write[18] = (byte)0xff; Delete_All_Data_Write[19] = (byte)0xfd;
		//End Connect BLE, Close BLE connection
		End_Connect_BLE_Write[0] = (byte)'E'; End_Connect_BLE_Write[1] = (byte)'N'; End_Connect_BLE_Write[2] = (byte)'D';
		End_Connect_BLE_Read[0] = (byte)'E'; End_Connect_BLE_Read[1] = (byte)'N'; End_Connect_BLE_Read[2] = (byte)'D';
		//Get current data (CURRENT)
		Get_Current_Data_Write[0] = (byte)'C'; Get_Current_Data_Write[1] = (byte)'U'; Get_Current_Data_Write[2] = (byte)'R';
		Get_Current_Data_Write[3] = (byte)'R'; Get_Current_Data_Write[4] = (byte)'E'; Get_Current_Data_Write[5] = (byte)'N';
		// "CURRENT" fills indices 0 to 6; the other 13 bytes stay zero.
		Get_Current_Data_Write[6] = (byte)'T';
		//Set Stride (REGU)
		Set_Stride[0] = (byte)'R'; Set_Stride[1] = (byte)'E'; Set_Stride[2] = (byte)'G'; Set_Stride[3] = (byte)'U';
	}
	
}
