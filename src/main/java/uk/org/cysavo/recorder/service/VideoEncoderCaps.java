package uk.org.cysavo.recorder.service;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.org.cysavo.recorder.RecorderDefs;

/**
 * Reads the maximum frame size of the enabled h264 encoder from a media profiles XML file. Both
 * values stay 0 if the file is missing or unparsable, or has no such entry.
 */
public class VideoEncoderCaps implements RecorderDefs
{
	private int mMaxWidth;
	private int mMaxHeight;

	public VideoEncoderCaps()
	{
		// Default path to parse
		parse("/system/etc/media_profiles.xml");
	}
	
	public VideoEncoderCaps(String path)
	{
		// Parse from path
		parse(path);
	}

	private void parse(String path)
	{
		// Build the sax parser
		RootElement root = new RootElement("MediaSettings");

		Element element = root.getChild("VideoEncoderCap");

		element.setElementListener(new ElementListener() {

			@Override
			public void end()
			{
				// Do nothing
			}
		
			// Only VideoEncoderCap elements directly under MediaSettings reach here. If several
			// qualify, the last one wins. If the width parses but the height doesn't, the new
			// width is kept with the previous height.
			@Override
			public void start(Attributes attr)
			{
				// Check that we have the attributes we need
				int name = attr.getIndex("name");
				int enabled = attr.getIndex("enabled");
				int mfw = attr.getIndex("maxFrameWidth");
				int mfh = attr.getIndex("maxFrameHeight");
				
				if ((name != -1) &&
					(enabled != -1) &&
					(mfw != -1) &&
					(mfh != -1))
				{
					// We have what we need
					// Check it's an enabled h264 encoder
					if (attr.getValue("name").equals("h264") &&
						attr.getValue("enabled").equals("true"))
					{
						try
						{
							mMaxWidth = Integer.parseInt(attr.getValue("maxFrameWidth"));
							mMaxHeight = Integer.parseInt(attr.getValue("maxFrameHeight"));
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
        	
        });

		try
		{
			FileInputStream input = new FileInputStream(new File(path));
			try
			{
				Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler());
			}
			finally
			{
				input.close();
			}
		}
		catch (SAXException e)
		{
			Log.w("Recorder", "sax error: " + e);
		}
		catch (IOException e)
		{
			Log.w("Recorder", "IO error: " + e);
		}
	}

	public int getMaxWidth()
	{
		return mMaxWidth;
	}
	
	public int getMaxHeight()
	{
		return mMaxHeight;
	}
}
