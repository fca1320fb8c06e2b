/**
 * dial then disconnect with the specified account
 */
class DialupConnection{
	private String entryName;
	private String userName;
	private String password;

	/**
	 * Cached result of the last connect or disconnect; isConnected reads it without asking rasdial
	 * about the line.
	 */
	private boolean connected=false;

	DialupConnection(String entryName,String userName,String password) {
		this.entryName=entryName;
		this.userName=userName;
		this.password=password;
	}

	boolean isConnected(){
		return connected;
	};
	boolean connect() throws Exception{
		// Runs rasdial with the entry, user and password and blocks until it exits; exit code 0
		// sets the flag, and any other code clears it.
		Process pDialup =Runtime.getRuntime().exec(new String[]{"rasdial",entryName,userName,password});
		pDialup.waitFor();
		if(pDialup.exitValue()==0) connected = true;
		else connected = false;
		return connected;
	};
	boolean disconnect() throws Exception{
		// Returns true when rasdial /disconnect exits with 0; a nonzero exit leaves the flag true,
		// so the result is false.
		Process pDialup =Runtime.getRuntime().exec(new String[]{"rasdial",entryName,"/disconnect"});
		pDialup.waitFor();
		if(pDialup.exitValue()==0) connected = false;
		else connected = true;
		return !connected;
	};

}
