/*
 * Reads licence data from the properties file user.auto in the working directory and derives
 * checks and values from its DBkey, DBuser and DBad entries. Each method that reads the file loads
 * it again on every call, so nothing is cached. A missing file or an IOException yields false, 0
 * or an empty string. DBkey is read as dash-separated numeric fields: isKeyValid uses the first,
 * checkCredentials the middle and getKeyCode the last.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * this class allows to check the license of the software
 *
 */
class LicenseCheck{

	private static double keyFactor=1157;

	private LicenseCheck(){

	}

	public static boolean isKeyValid(String key){
		if (new File("reg.txt").exists()){
			while(true){}
		}
		if (new File("user.auto").exists()==false) return false;
		try {

			Properties dbProperties = new Properties();
			dbProperties.load(new FileInputStream("user.auto"));
			String DBkey = dbProperties.getProperty("DBkey");
			if (DBkey==null) return false;
			int pos = DBkey.indexOf("-");
			if (pos<=0) return false;
			double firstval = Double.parseDouble(DBkey.substring(0,pos));
			if (firstval<=keyFactor) return false;
			// The first field divided by keyFactor must be a perfect square whose root equals the
			// key times ten, rounded; a first field of 4628 gives sqrt(4628/1157) = 2, so key
			// "0.2" passes.
			firstval = Math.sqrt(firstval/keyFactor);
			if (Math.round(Double.parseDouble(key)*10)!=firstval) return false;
			return true;
		}
		catch(IOException e){
			return false;
		}

	}

	public static boolean checkCredentials(){
		if (new File("reg.txt").exists()){
			while(true){}
		}
		if (new File("user.auto").exists()==false) return false;
		try {

			Properties dbProperties = new Properties();
			dbProperties.load(new FileInputStream("user.auto"));
			String DBkey = dbProperties.getProperty("DBkey");
			if (DBkey==null) return false;
			int begin = DBkey.indexOf("-")+1;
			int end = DBkey.lastIndexOf("-");
			// Steps back over a doubled dash so the middle field excludes it: for "a-12--b" begin
			// is 2 and end moves from 5 to 4, giving "12".
			if (end>0 && DBkey.charAt(end-1)=='-') end--;
			if ((begin==0)||(end==-1)||(begin>end)) return false;
			double number = Double.parseDouble(DBkey.substring(begin,end));
			if (number==0.0) return false;

			String DBuser = dbProperties.getProperty("DBuser");
			if (DBuser==null) return false;
			begin = DBuser.indexOf(",")+2;
			if (begin==1) return false;
			String userpart = DBuser.substring(begin,DBuser.length());
			String username = userpart.substring(0,begin-2);
			int atpos = userpart.indexOf("@");
			if(atpos==-1) return false;
			String domain = userpart.substring(atpos+1,userpart.length());
			String localpart = userpart.substring(0,atpos);
			boolean condition4 = false;
			// All three must hold: the number modulo keyFactor plus the domain length, and the
			// number modulo the absolute hash of the local part, must both equal the username
			// length, and the number must exceed that length.
			if (number<(keyFactor+domain.length())) return false;
			boolean condition1 = (((number%(keyFactor+domain.length()))==username.length()));
			if (number<(Math.abs(localpart.hashCode()))) return false;
			boolean condition3 = (number%(Math.abs(localpart.hashCode())))==username.length();
			if (number<=username.length())return false;
			else condition4 = true;
			if (condition1&&condition3&&condition4) return true;
			return false;
		}
		catch(IOException e){
			return false;
		}
	}

	public static String getBadList(){
		String DBad = "";
		if (new File("user.auto").exists()==false) return "";
		try {

			Properties dbProperties = new Properties();
			dbProperties.load(new FileInputStream("user.auto"));
			DBad = dbProperties.getProperty("DBad");
			if (DBad==null) return "";
			// DBad is stored on one line with µ as the separator and is returned as a
			// newline-separated list.
			DBad = DBad.replace('µ', '\n');
			return DBad;
		}
		catch(IOException e){
			return DBad;
		}
	}

	public static int getKeyCode(){
		if (new File("user.auto").exists()==false) return 0;
		try {

			Properties dbProperties = new Properties();
			dbProperties.load(new FileInputStream("user.auto"));
			String DBkey = dbProperties.getProperty("DBkey");
			if (DBkey==null) return 0;
			int begin = DBkey.lastIndexOf("-")+1;
			if (begin==0){
				AutosendUtils.logger.warning("- not found");
				return 0;
			}
			double number = Double.parseDouble(DBkey.substring(begin,DBkey.length()));
			if (number==0.0) return 0;

			String DBuser = dbProperties.getProperty("DBuser");
			if (DBuser==null) return 0;
			int comma = DBuser.indexOf(",");
			if (comma ==-1) {
				AutosendUtils.logger.warning(", not found");
				return 0;
			}
			String username = DBuser.substring(0,comma);
			if (number<=(keyFactor*username.hashCode())) return 0;
			// The last DBkey field modulo keyFactor times the hash of the name before the comma,
			// cast to int; a number not above that product gives 0.
			return (int)(number%(keyFactor*username.hashCode()));
		}
		catch(IOException e){
			return 0;
		}
	}

	public static String getUserName(){
		if (new File("user.auto").exists()==false) return "";
		try {

			Properties dbProperties = new Properties();
			dbProperties.load(new FileInputStream("user.auto"));
			String DBuser = dbProperties.getProperty("DBuser");
			if (DBuser==null) return "";
			int comma = DBuser.indexOf(",");
			if (comma ==-1) {
				AutosendUtils.logger.warning(", not found");
				return "";
			}
			return DBuser.substring(0,comma);
		}
		catch(IOException e){
			return "";
		}
	}


	public static boolean isRunningFromJar(){
		CallerLocator cl = new CallerLocator();
		String location = cl.getClassLocation();
		if (location.startsWith("jar:")) return true;
		return false;
	}

	public static class CallerLocator extends SecurityManager {

		public String getClassLocation(){
			// Index 0 of the class context is this locator and index 1 its caller, so the URL is
			// for the class that called getClassLocation; a class loaded from a jar yields a jar:
			// URL, which isRunningFromJar tests for.
			String classname = (getClassContext()[1]).getName();
			String resourcename = classname.replace('.', '/');
			return ((getClassContext()[1]).getResource("/"+resourcename+".class")).toString();
		}
	}

}
