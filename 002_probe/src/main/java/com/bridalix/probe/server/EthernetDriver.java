/*
 * Supplies captured frames through two FrameBuffer queues: freeQueue starts with 32 empty buffers,
 * and each capture moves one to receiveQueue. In live mode the constructor starts the native
 * driver and this thread, whose run loop fills buffers from GetFrameFromDriver. In file mode, a
 * FrameFileReader thread replays a recorded dump instead. Consumers take frames with receiveFrame
 * and must return each one with recycleFrame, or the pool empties and capture blocks. The static
 * block loads the platform's native library before any instance exists.
 */
package com.bridalix.probe.server;

import com.bridalix.probe.packet.FrameBuffer;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

//Cross platform
public class EthernetDriver extends Thread
{
	/**
	 * No buffers are allocated after the free pool is filled, so at most 32 frames are ever in
	 * flight.
	 */
	private final int FRAME_POOL_SIZE = 32;

	private boolean simulated = false;
	private FrameFileReader reader;
	private boolean driverStarted = false;

    FrameQueue receiveQueue = new FrameQueue();
    FrameQueue freeQueue = new FrameQueue(FRAME_POOL_SIZE);

	static
	{
		// Outside Mac systems, the library is loaded from the working directory; a failed load
		// stops class initialisation.
		if(System.getProperty("os.name").toUpperCase().startsWith("WIN"))
        {
			String path = System.getProperty("user.dir");
            System.load(path + "\\driverif.dll");
        }
		else if(System.getProperty("os.name").toUpperCase().startsWith("MAC"))
        {
			//...no native driver is loaded...
        }
		else
        {
			//...assume a flavor of Unix...
			String path = System.getProperty("user.dir");
            System.load(path + "/driver/linux/libdriverif.so");
        }
	}

	//...this must be called explicitly in order to stop reading frames...
	public void shutdown()
	{
		// In file mode only the reader thread is stopped. In live mode this thread is stopped
		// first and the native driver after it; clearing driverStarted makes the driver stop
		// happen only once.
		if(simulated)
		{
			reader.stop();
		}
		else
		{
			//Thread looping in the native DLL can't be stopped
			//There must be a timeout when reading from the LAN in the native method.
			super.stop();

			if(driverStarted)
			{
				DriverStop();
				driverStarted = false;
			}
		}
	}

    public EthernetDriver()
	{
		this(null, false);
	}

	public EthernetDriver(String frameFile, boolean repeat)
	{
		// A null file selects live capture: DriverStart must succeed or the process exits, and
		// only then does this thread start reading.
		if(frameFile == null)
		{
			simulated = false;
			driverStarted = DriverStart();

			if(!driverStarted)
			{
				final String operatingSystem = System.getProperty("os.name").toUpperCase();

				if(operatingSystem.startsWith("WIN"))
				{
					System.out.println(	"The packet driver for reading Ethernet frames from the LAN could not be started.");

					System.exit(-1);
				}
				else
				{
					System.out.println(	"The packet driver for reading Ethernet frames from the LAN could not be started."+
										"\nMake sure you're logged in as root, then try again.");

					System.exit(-1);
				}
			}

			start();
		}
		else
		{
			// File mode never starts this thread or the native driver.
			simulated = true;

			reader = new FrameFileReader(frameFile, this, repeat);
			reader.start();
		}
	}

    private native void DriverStop();

    /**
     * Blocks until a frame is queued; the caller holds the buffer until it passes it to
     * recycleFrame.
     */
    public FrameBuffer receiveFrame()
    {
        //...blocking...
        return receiveQueue.remove();
    }

    public void recycleFrame(FrameBuffer frame)
    {
        freeQueue.add(frame);
    }

    private native int GetFrameFromDriver(byte [] buffer, int maxLength);

    public void run()
    {
        while(true)
        {
            //Blocks until there is a free frame
            FrameBuffer frame = freeQueue.remove();
            // The native call gets the whole 2048-byte array as its limit, and its return value
            // becomes the frame length.
            frame.length = GetFrameFromDriver(frame.data, frame.data.length);
            receiveQueue.add(frame);
        }
    }

    private native boolean DriverStart();

    /**
     * Replays the format written by Probe.saveFrames: a timestamp, then for each frame its length,
     * its bytes and, when another record follows, the next timestamp. The file is read again from
     * the start while repeat is set.
     */
    static class FrameFileReader extends Thread
    {
		private String fileName;
		private EthernetDriver driver;
		private boolean loop;

		public FrameFileReader(String frameFile, EthernetDriver driver, boolean repeat)
		{
            if(frameFile == null)
			{
				throw new IllegalArgumentException("Frame file is NULL");
			}

			if(driver == null)
			{
				throw new IllegalArgumentException("Ethernet driver is NULL");
			}

			this.driver = driver;
			this.fileName = frameFile;
			this.loop = repeat;
		}

		public void run()
		{
			try
			{
				do
				{
					FileInputStream fis = null;
					DataInputStream dis = null;
					int records = 0;
					long oldTime = 0L;
					long newTime;

					System.out.println("simulation start");

					fis = new FileInputStream(fileName);
					dis = new DataInputStream(fis);
					oldTime = dis.readLong();

					while(dis.available() > 0)
					{
						// Waits for a free buffer, so replay is held to the rate at which
						// consumers recycle frames.
						FrameBuffer frame = driver.freeQueue.remove();
						frame.length = dis.readInt();
						dis.read(frame.data, 0, frame.length);
                        driver.receiveQueue.add(frame);

						if(dis.available() >= 8)
						{
							newTime = dis.readLong();

							//Sleep
							try
							{
								// Recorded gaps are divided by 100, so 500 ms between frames
								// becomes a 5 ms sleep.
								sleep((newTime - oldTime) / 100L); //simulate 100 times as fast
							}
							catch(InterruptedException e)
							{}

							oldTime = newTime;
						}

						// Prints progress every 1000 frames, skipping frame 0.
						if(((records % 1000) == 0) && (records != 0))
						{
							System.out.println("frames: " + records);
						}

						records++;
					}

					System.out.println("simulation ended: " + records + " packets");

					dis.close();
				}
				while(loop);

				return;
			}
			catch(FileNotFoundException e)
			{
				System.out.println("Could not find the specified frame dump file '" + fileName + "'");
				// Both file errors end the whole process with status 0.
				System.exit(0);
			}
			catch(IOException e)
			{
				System.out.println("Could not read from the specified frame dump file '" + fileName + "'");
				System.exit(0);
			}
		}
	}


    /**
     * Singly linked FIFO that chains buffers through their own next field, so a buffer can be in
     * only one queue at a time; every access is synchronized on the queue.
     */
    class FrameQueue
    {
        private long count;
        private FrameBuffer head;
        private FrameBuffer tail;

        public FrameQueue()
        {
            this(0);
        }

        public FrameQueue(int size)
        {
            for(int i = 0; i < size; i++)
            {
                add(new FrameBuffer());
            }
        }

        public synchronized void add(FrameBuffer node)
        {
            // Clearing next keeps a recycled buffer from bringing its old successors into this
            // queue.
            node.next = null;

            if(head == null)
            {
                head = tail = node;
            }
            else
            {
                tail.next = node;
            }

            tail = node;
            count++;

            // Wakes every waiting remove; each one rechecks head in its loop.
            notifyAll();
        }

        public synchronized FrameBuffer remove()
        {
            //Block until a frame is available
            while(head == null)
            {
                // Interrupts are swallowed, so a waiting thread keeps waiting until a frame
                // arrives.
                try
                {
                    wait();
                }
                catch(InterruptedException e)
                {}
            }

            if(head == null)
            {
                System.out.println("ERROR in EthernetFrameList.Remove() - list is empty after wait()");
            }
            else if(count < 1)
            {
                System.out.println("ERROR in EthernetFrameList.Remove(): Head != null but Count < 1");
                System.exit(-1);
            }

            // Removing the last node leaves tail pointing at it, but add resets both head and tail
            // when head is null.
            FrameBuffer node = head;
            head = node.next;
            count--;

            return node;
        }
    }
}
