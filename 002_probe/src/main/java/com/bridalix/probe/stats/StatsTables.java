/*
 * Owns one statistics table of each kind for a monitored segment and sends every captured frame
 * through all of them. A VendorResolver built from the vendor info is shared by every table that
 * deals with addresses. One ProtocolDirectory is shared by the protocol table and the two
 * application-layer tables, so the three use the same protocol indexes. Queries choose a table by
 * a lower-case name and return either one entry or a set of entries.
 */
package com.bridalix.probe.stats;

import com.bridalix.probe.packet.EthernetFrame;

/**
 * This class holds all available statistics tables for the monitored network.
 * The tables implemented are
 * <UL>
 * <LI>Ethernet statistics
 * <LI>Host table
 * <LI>Host traffic matrix
 * <LI>Network layer host table
 * <LI>Network layer traffic matrix
 * <LI>Application layer host table
 * <LI>Application layer traffic matrix
 * <LI>Protocol distribution
 * </UL>
 */
public class StatsTables {

    /**
     * The same instance is given to every address-aware table, so anything it learns from a frame
     * is seen by all of them.
     */
    private VendorResolver addressMap;
    public EthernetStats ethernetStats;
    public HostMap hostStats;
    public MacCollector matrixStats;
    public AddressTable nlHostStats;
    public IpCollector nlMatrixStats;
    public ProtocolDirectory protocolDirectory;
    public ProtocolCollector alHostStats;
    public AlMatrixTable alMatrixStats;
    public ProtocolTable protocolStats;

    /**
     * Creates an object to take care of all statistics for an Ethernet segment
     */
    public StatsTables(String vendorInfo) {
        // Reading the vendor info happens inside this constructor, so building the object blocks
        // until the VendorResolver has loaded it.
        System.out.println("reading ethernet vendor info...");
        this.addressMap = new VendorResolver(vendorInfo);

        ethernetStats = new EthernetStats();
        hostStats = new HostMap(addressMap);
        matrixStats = new MacCollector(addressMap);
        nlHostStats = new AddressTable(addressMap);
        nlMatrixStats = new IpCollector(addressMap);
        // This directory must exist before the three tables below are built, because each of them
        // receives it.
        protocolDirectory = new ProtocolDirectory();
        alHostStats = new ProtocolCollector(protocolDirectory, addressMap);
        alMatrixStats = new AlMatrixTable(protocolDirectory, addressMap);
        protocolStats = new ProtocolTable(protocolDirectory);
    }

    /**
     * Updates all statistics for each incoming Ethernet frame.
     */
    public final void update(EthernetFrame frame) {
        if (frame == null) {
            return;
        }
        // First update the resolver.
        addressMap.process(frame);
        // The resolver processes the frame before any table does, so every table updated in this
        // call works against a resolver that has already seen this frame.
        ethernetStats.update(frame);
        hostStats.update(frame);
        matrixStats.update(frame);
        nlHostStats.update(frame);
        nlMatrixStats.update(frame);
        protocolStats.update(frame);
        alHostStats.update(frame);
        alMatrixStats.update(frame);
    }

    /**
     * Clears all entries in all statistics tables, then runs the garbage
     * collector and pauses for three seconds.
     */
    public void resetAll() {
        // And reset the stats.
        protocolStats.clear();
        // ethernetStats is not cleared here, so the segment-wide counters keep counting across a
        // reset.
        alMatrixStats.clear();
        alHostStats.clear();
        nlMatrixStats.clear();
        nlHostStats.clear();
        matrixStats.clear();
        hostStats.clear();

        // Call the garbage collector to clean up the deleted entries.
        Runtime.getRuntime().gc();
        // The calling thread is blocked for three seconds, and any exception during the sleep is
        // ignored.
        try {
            // Pause for three seconds.
            Thread.sleep(3000);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the entry of the named table for the given key.
     */
    public Stats getStats(String tableName, Object key) throws IllegalArgumentException {
        if (tableName == null) {
            throw new IllegalArgumentException("table is NULL");
        }
        // Table names are trimmed and matched without regard to case; "ethernet" ignores the key
        // and returns the single segment object.
        String what = tableName.toLowerCase().trim();
        if (what.equals("ethernet")) {
            return ethernetStats;
        } else if (what.equals("host")) {
            // The key is cast to byte[], so a key of any other type throws ClassCastException, not
            // IllegalArgumentException.
            return hostStats.getEntry((byte[]) key);
        } else if (what.equals("matrix")) {
            return matrixStats.getEntry((byte[]) key);
        } else if (what.equals("nlhost")) {
            return nlHostStats.getEntry((byte[]) key);
        } else if (what.equals("nlmatrix")) {
            return nlMatrixStats.getEntry((byte[]) key);
        } else if (what.equals("alhost")) {
            return alHostStats.getEntry((byte[]) key);
        } else if (what.equals("almatrix")) {
            return alMatrixStats.getEntry((byte[]) key);
        } else if (what.equals("protocol")) {
            return protocolStats.getEntry((byte[]) key);
        }
        // Any name not matched above ends here, after a null name has already been rejected at the
        // top.
        throw new IllegalArgumentException("Invalid statistics table");
    }

    /**
     * Returns the entries of the named table.
     */
    public Stats[] getStatsArray(String tableName, long[] timestamp) throws IllegalArgumentException {
        if (tableName == null) {
            throw new IllegalArgumentException("table is NULL");
        }
        String what = tableName.toLowerCase().trim();
        if (what.equals("ethernet")) {
            // The ethernet table ignores timestamp and always returns a one-element array that
            // holds the live statistics object.
            Stats[] stats = new Stats[1];
            stats[0] = ethernetStats;
            return stats;
        } else if (what.equals("host")) {
            // The timestamp array is passed through unchanged to the chosen table.
            return hostStats.getEntriesSince(timestamp);
        } else if (what.equals("matrix")) {
            return matrixStats.getEntriesSince(timestamp);
        } else if (what.equals("nlhost")) {
            return nlHostStats.getEntriesSince(timestamp);
        } else if (what.equals("nlmatrix")) {
            return nlMatrixStats.getEntriesSince(timestamp);
        } else if (what.equals("alhost")) {
            return alHostStats.getEntriesSince(timestamp);
        } else if (what.equals("almatrix")) {
            return alMatrixStats.getEntriesSince(timestamp);
        } else if (what.equals("protocol")) {
            return protocolStats.getEntriesSince(timestamp);
        }
        throw new IllegalArgumentException("Invalid statistics table");
    }
}
