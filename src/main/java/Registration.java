/*
 * Checks user.auto against the current machine. The DBkey2 value is reversed, padded with '=' to a
 * multiple of 4 and Base64-decoded three times, reversed again after the second decode. The result
 * is split into five fields, compared with the host name, OS arch, OS name plus version, language
 * plus region, and the program folder. checkRegistration accepts when user.auto is absent, when
 * nothing differs, or when exactly one field differs. In that last case it rewrites DBkey2 from
 * computeMachineId. When reg.txt exists, the check busy-loops forever.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Properties;

class Registration
{
	private Registration()
	{
	}

// returns the number of non matching items
	private static int countMismatches()
	{
		String tmp="";
		int retval=0;
		Properties props = new Properties();

		try
		{
			props.load(new FileInputStream("user.auto"));
			tmp = props.getProperty("DBkey2");
		}
		catch(Exception ex)
		{
			System.out.println("Exception in opening user.auto : "+ex);
			// 10 marks an unreadable or malformed key; it never equals 0 or 1, so
			// checkRegistration rejects it.
			return 10;
		}
		tmp = AutosendUtils.reverseString(tmp);

		// Base64 input needs a length that is a multiple of 4, so the stored key's stripped
		// padding is restored before each decode.
		while ((tmp.length() % 4) != 0)
			tmp = tmp+"=";
		try
		{
			tmp = new String(Base64.decode(tmp.getBytes()));

			while ((tmp.length() % 4) != 0)
				tmp = tmp+"=";
			tmp = AutosendUtils.reverseString(new String(Base64.decode(tmp.getBytes())));

			while ((tmp.length() % 4) != 0)
				tmp = tmp+"=";
			tmp = new String(Base64.decode(tmp.getBytes()));

			String[] tabString = tmp.split(",");
			// Anything other than exactly five comma-separated fields counts as malformed.
			if (tabString.length != 5)
				return 10;

			Properties property = System.getProperties();
			String IPString = null;
			try
			{
				InetAddress ia2 = InetAddress.getLocalHost();
				IPString = ia2.getHostName();
			}
			catch (Exception e)
			{
				// Without a resolvable host name, "localhost" is compared instead.
				IPString="localhost";
			}

			if (!tabString[0].equals(IPString))
				retval++;
			if (!tabString[1].equals(property.getProperty("os.arch")))
				retval++;
			if (!tabString[2].equals(property.getProperty("os.name")+property.getProperty("os.version")))
				retval++;
			if (!tabString[3].equals(property.getProperty("user.language")+property.getProperty("user.region")))
				retval++;
			// The program folder is that of autosend.exe, or of Autosend.jar when the exe is
			// absent.
			File fExe = new File("autosend.exe");
			if (!fExe.exists())
				fExe = new File("Autosend.jar");
			if (!tabString[4].equals(fExe.getAbsoluteFile().getParent()))
				retval++;
		}
		catch(Exception ex)
		{
			return 10;
		}
		return retval;
	}

	public static boolean checkRegistration()
	{
		boolean ok=true;
		if (new File("reg.txt").exists())
		{
			while (true) {}
		}
		else
			if (!new File("user.auto").exists())
				ok=true;
			else
			{
				try
				{
					int i = countMismatches();
					if (i==0)	//everything is fine
						ok=true;
					else if (i==1)	// exactly one item differs
					{
						// store a freshly computed key in user.auto
						Properties pt = new Properties();
						pt.load(new FileInputStream("user.auto"));
						String recommandedKey = AutosendUtils.computeMachineId();

						recommandedKey = new String(Base64.encode(recommandedKey.getBytes()));

						// Padding is cut off and the string reversed, which countMismatches undoes
						// by reversing and re-padding before decoding.
						int indx = recommandedKey.indexOf("=");
						if (indx != -1)
							recommandedKey = recommandedKey.substring(0, indx);

						recommandedKey = AutosendUtils.reverseString(recommandedKey);

						pt.put("DBkey2", recommandedKey);
						FileOutputStream out = new FileOutputStream("user.auto");
						pt.store(out, "/* Personal Registration Key */");
						out.close();
						ok=true;
					}
					else
						ok=false;
				}
				catch(Exception ex)
				{
					System.out.println("Exception "+ex);
					ex.printStackTrace();
					ok=false;
				}
			}
		return ok;
	}
}
