/*
 * Asks the user for a profile name and turns it into a file name of the form autosend(name).ini in
 * the working directory. The result is null when the dialog is cancelled, when the name is empty,
 * or when that file already exists, in which case an error message is shown first. Otherwise input
 * "work" returns "autosend(work).ini".
 */
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * dialog allowing user to name a file
 *
 */
class FileNameDialog{
		private String fileName = "";
		private String defaultName;
		private JDialog owner;

		public String promptFileName(){
			 fileName = JOptionPane.showInputDialog(owner,
					 AutosendUtils.getLanguagePack().getString("s271"),
					 defaultName,JOptionPane.QUESTION_MESSAGE);
		     if (fileName!=null){
		    	 if(fileName.equals("")) fileName=null;
		    	 else{
		    		 File profileFile = new File("autosend("+fileName+").ini");
		    		 if (profileFile.exists()){
		    			JOptionPane.showMessageDialog(owner,
		    			AutosendUtils.getLanguagePack().getString("s274"),
		   			    AutosendUtils.getLanguagePack().getString("s275"),
		   			    JOptionPane.ERROR_MESSAGE);
		   			    fileName = null;
		    		 }
		    		 else {
						fileName = "autosend("+fileName+").ini";
					 }
		    	 }
		    }
		     return fileName;
		}

	    public FileNameDialog(String defaultName, JDialog owner) {
	    	this.owner = owner;
			this.defaultName = defaultName;
		}

	}
