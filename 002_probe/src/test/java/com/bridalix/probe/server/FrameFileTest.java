package com.bridalix.probe.server;

import static com.bridalix.probe.TestFrames.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bridalix.probe.packet.FrameBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The frame file is a plain run of records: int64 time, int32 length, the frame bytes (big-endian, no header). */
class FrameFileTest
{
    @TempDir
    Path dir;

    private final byte [][] frames = {
        ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 40000, 80, 0, 60),
        arp(MAC_A, 0),
        ip(17, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 53, 53, 2048 - 42, 0)};

    private void assertDelivered(EthernetDriver driver)
    {
        for(byte [] expected : frames)
        {
            FrameBuffer frame = driver.receiveFrame();
            assertArrayEquals(expected, Arrays.copyOf(frame.data, frame.length));
            driver.recycleFrame(frame);
        }
    }

    @Test
    void playbackDeliversEachRecordWhole() throws Exception
    {
        assertDelivered(new EthernetDriver(frameFile(dir, frames).toString(), false));
    }

    @Test
    void repeatedPlaybackStartsOverAtTheEnd() throws Exception
    {
        // The endless reader reopens the file after the test, so it must outlive the test's directory
        Path file = Files.createDirectories(Path.of("target", "repeat")).resolve("frames.dat");
        EthernetDriver driver = new EthernetDriver(Files.write(file, records(0L, frames)).toString(), true);
        assertDelivered(driver);
        assertDelivered(driver);
    }
}
