/*
 * Entry point of the probe: main turns the command line into live capture, recording or playback,
 * builds a Probe and starts it. The constructor fills a ProbeResources context with the statistics
 * tables, report provider, user handler and request handlers. It then creates the ProbeServer on
 * the given port, picks a live or file-backed EthernetDriver, and builds a PacketReader from the
 * local IP address and port. start passes the record count and file to the reader, starts the
 * server and checks a remote version file.
 */
package com.bridalix.probe.server;

import com.bridalix.probe.auth.AuthHandler;
import com.bridalix.probe.packet.FrameBuffer;
import com.bridalix.probe.stats.StatisticsReport;
import com.bridalix.probe.stats.StatsTables;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class Probe
{
    public static final int DEFAULT_PORT = 7030;

    private PacketReader packetReader;
    private EthernetDriver driver;
	private ProbeServer listener;
    private ProbeResources context;
	private int recordCount; //number of frames to record, -1 if not
	private String frameFile; //recording

	public Probe(int port) throws IOException
	{
		this(port, -1, null, false);
	}

	public Probe(String frameFile, boolean repeat) throws IOException
	{
		this(DEFAULT_PORT, -1, frameFile, repeat);
	}

	public Probe(String frameFile, boolean repeat, int records) throws IOException
	{
		this(DEFAULT_PORT, records, frameFile, repeat);
	}

	/**
	 * A positive recordCount means recording to frameFile, which still uses live capture because
	 * only playback hands the file to the driver; a negative count with a file means playback.
	 */
	public Probe(int port, int recordCount, String frameFile, boolean repeat) throws IOException
    {
		this.recordCount = recordCount;
		this.frameFile = frameFile;

		if(recordCount > 0) System.out.println("Probe will record " + recordCount + " to '" + frameFile + "'");
		if(recordCount < 0 && (frameFile != null)) System.out.println("Probe will playback from '" + frameFile + "'");

        context = new ProbeResources();

        context.statistics = new StatsTables("config/vendors.ini");
        context.dataProvider = new StatisticsReport(context.statistics);
        context.userManager = new AuthHandler();

		context.registerHandler("/", new FileHandler(context));
		context.registerHandler("applet", new AppletDataHandler(context));

		context.registerHandler("xml", new DataHandler(context));
		context.registerHandler("xsl", new XslTransformHandler(context));

		//admin
        context.registerHandler("user", new UserAdminHandler(context));
		LoginHandler login = new LoginHandler(context);
		context.registerHandler("login", login);
		context.setAttribute("login", login);															// the create-user form posts to /?manager=login

        this.listener = new ProbeServer(context, port);

		if(frameFile != null && recordCount < 0)
		{
			driver = new EthernetDriver(frameFile, repeat);
		}
		else
		{
			driver = new EthernetDriver();
		}

		//...my own IP address and port are handed to the packet reader...
		InetAddress localhost = InetAddress.getLocalHost();
        // getAddress gives the raw address bytes, four for IPv4. A failed host lookup raises
        // UnknownHostException, an IOException that reaches the caller.
        this.packetReader = new PacketReader(driver, this.context.statistics, localhost.getAddress(), port);
    }

	/**
	 * Writes the layout FrameFileReader reads: per frame, the capture time in milliseconds, the
	 * length and the bytes. Each buffer is recycled right after it is written so capture can
	 * continue. The process exits when done and also on a write error.
	 */
	private void saveFrames(int records, String file)
	{
		System.out.println(records + " frames will be saved in the file '" + file + "'");

		//Start saving
		try
		{
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			DataOutputStream dos = new DataOutputStream(bos);
			long oldTime = System.currentTimeMillis();

			for(int i = 0; i < records; i++)
			{
                FrameBuffer frame = driver.receiveFrame();
				long newTime = System.currentTimeMillis();
                byte [] packet = frame.data;
				int length = frame.length;

				System.out.println("RECORD " + (i + 1) + ": " + newTime + ", " + (length) + ", " + (newTime - oldTime));

				oldTime = newTime;

				dos.writeLong(newTime);
				dos.writeInt(length);
                dos.write(packet, 0, length);

                driver.recycleFrame(frame);
			}

			dos.close();
		}
		catch(IOException e)
		{
			System.out.println("Probe.saveFrames(): Problems writing to file '" + file + "'");

			System.exit(0);
		}

		System.out.println("Done saving frames");

		System.exit(0);
	}

    public static void main(String [] args)
    {
		String mode = null;
		int records = -1;
		String file = null;

		// Two or three arguments give a mode and a file, plus a frame count for -r; -r records, -p
		// plays back in a loop and -ps plays back once.
		if(args.length >= 2)
		{
			mode = args[0];

			boolean validMode = (mode.equals("-r") || mode.equals("-p") || mode.equals("-ps"));
			if(!validMode)
			{
				System.out.println("Invalid mode: " + mode + ", valid modes are -r, -p, and -ps");

				System.exit(0);
			}

			if(mode.equals("-r") && args.length != 3)
			{
				System.out.println("ERROR: Need a frame count parameter");

				System.exit(0);
			}

			file = args[1];
		}
		// A third argument is parsed as a count in any mode, but only -r uses it.
		if(args.length == 3)
		{
			try
			{
				records = Integer.parseInt(args[2]);
			}
			catch(NumberFormatException e)
			{
				System.out.println("Invalid number of frames: " + args[2]);

				System.exit(0);
			}
		}
		// One argument or more than three is a usage error; no arguments means live capture on the
		// default port.
		if(args.length == 1 || args.length > 3)
		{
			System.out.println("Usage: Probe -rp frameFile [frameCount]");

			System.exit(0);
		}

		Probe probe = null;

		try
		{
			if(args.length == 0)
			{
				probe = new Probe(DEFAULT_PORT);
				probe.start();
			}
			else
			{
				if(mode.equals("-r"))
				{
					probe = new Probe(file, false, records);
					probe.start();
				}
				else if(mode.equals("-p"))
				{
					probe = new Probe(file, true);
					probe.start();
				}
				else if(mode.equals("-ps"))
				{
					probe = new Probe(file, false);
					probe.start();
				}
				else
				{
					probe = new Probe(DEFAULT_PORT);
					probe.start();
				}
			}
		}
        catch(IOException e)
        {
            System.out.println("Could not start probe");
            e.printStackTrace();
        }
    }

    /**
     * Capture and playback already begin in the EthernetDriver constructor, so up to 32 frames can
     * be queued before the reader starts.
     */
    public void start()
    {
        if(this.packetReader != null)
		{
            //...a record count above zero makes the reader save the frames instead...
            this.packetReader.startSaving(recordCount, frameFile);
		}
		else
        {
            System.out.println("Could not start " + "Network Probe" + ".");
        }

		if(listener != null)
		{
			listener.start();

            System.out.println("Probe is running");
            System.out.println("Listening on port " + DEFAULT_PORT + "...");

            // Runs on this thread before the browser hint is printed, so a slow connection delays
            // the hint.
            checkForUpdates();

			try
			{
                String hostname = InetAddress.getLocalHost().getHostName().toLowerCase();

                System.out.println("Please open http://" + hostname.toString() + ":" + DEFAULT_PORT + "/" + " in your web browser.");
			}
			catch(UnknownHostException uhe)
			{
                System.out.println("Please open http://localhost:" + DEFAULT_PORT + "/" + " in your web browser");
			}
		}
		else
		{
			System.out.println("Could not start "+ "Network Probe" + ".");
		}
    }

    /**
     * Reads the whole response as characters and compares it as a number with 0.2: "0.3" prints
     * the notice, while "0.2" or "0.1" print nothing. Any IO failure leaves the buffer empty, and
     * then nothing is printed.
     */
    private void checkForUpdates()
    {
        URL url = null;
        StringBuffer buffer = new StringBuffer();

        try
        {
            url = new URL("http://www.vendor.example/Probe/version.txt");
        }
        catch(MalformedURLException e)
        {
        }

        try
        {
            //Connection
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();

            InputStream in = connection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(in);
            Reader reader = new InputStreamReader(bis);

            int c;

            while((c = reader.read()) != -1)
            {
                buffer.append((char)c);
            }
        }
        catch(IOException e)
        {
            //Fail silently
        }

        //an answer that is not a plain version number is ignored, like a failed check
        if(buffer.toString().trim().matches("\\d+(\\.\\d+)?"))
        {
            Double newVersion = new Double(buffer.toString());

            if(Double.valueOf("0.2").doubleValue() < newVersion.doubleValue())
            {
			    System.out.println("\n****************** NOTE ************************");
				System.out.println("There is a new version available for download at");
				System.out.println("         http://vendor.example/Probe         ");
				System.out.println("                (Version " + newVersion + ")");
				System.out.println("************************************************\n");
            }
        }
    }
}
