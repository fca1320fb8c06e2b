/*
 * Borderless window that shows an image centred on screen at the image's own size, and closes
 * itself the first time its parent window is activated. The constructor loads the image through a
 * MediaTracker and blocks until loading finishes, so width and height are known before
 * centerAndShow sets the bounds.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SplashWindow extends Window
{
	private Image image;
	private int width;
	private int height;
	private String path;

	private static final int INSET = 0;
	private static final Color BACKGROUND = Color.white;

	Toolkit toolkit;

	public SplashWindow(Window parent, String imageFile)
	{
		super(parent);
		path=imageFile;
		toolkit = Toolkit.getDefaultToolkit();
		image = loadImage();
		centerAndShow();

		// The listener sits on the parent, so activating the parent window is what closes the
		// splash.
		parent.addWindowListener(new ActivationCloser());
	}

	public Image loadImage()
	{
		MediaTracker tracker = new MediaTracker(this);
		Image image = toolkit.getImage(path);
		tracker.addImage(image, 0);
		try
		{
			// waitForAll blocks until the image has loaded or failed, which getWidth and getHeight
			// below depend on.
			tracker.waitForAll();
        }
		catch(Exception e)
		{e.printStackTrace();}
		width  = image.getWidth(this);
		height = image.getHeight(this);
		return(image);
	}

	public void centerAndShow()
	{
		Dimension screenSize = toolkit.getScreenSize();
		setBackground(BACKGROUND);
		int w = width+INSET, h = height+INSET;
		setBounds((screenSize.width - w)/2,
				(screenSize.height - h)/2,
				w, h);
		setVisible(true);
	}

	public void paint(Graphics g)
	{
		g.drawImage(image, 0, 0, width, height, this);
	}

	class ActivationCloser extends WindowAdapter
	{
		public void windowActivated(WindowEvent event)
		{
			// Removed first so later activations of the parent do not run this again.
			event.getWindow().removeWindowListener(this);
			setVisible(false);
			dispose();
		}
	}
}
