/*
 * Turns entries of a StatsTables instance into XML text. buildXml joins the toXml fragments of a
 * whole table, and buildXmlEntry renders one entry. The static wrapDocument puts any such content
 * under an XML declaration, an optional stylesheet instruction and a NetworkStatistics root
 * element. Fragments and the wrapper are separate, so a caller can build several tables' fragments
 * and wrap them once.
 */
package com.bridalix.probe.stats;

public class StatisticsReport {
    /**
     * Source of all entries; the constructor guarantees it is never null.
     */
    private StatsTables entries;

    /**
     * Header string for the XML report document.
     */

    private static String XML_HEADER =
            "<?xml version='1.0' encoding='UTF-8' standalone='yes'?>";

    /**
     * The start root element for statistics report.
     */

    private static String ROOT_OPEN =
            "<NetworkStatistics>";

    /**
     * The end root element for statistics report.
     */

    private static String ROOT_CLOSE =
           "</NetworkStatistics>";

    /**
     * Returns the statistics in the entry list in xml format for one table by
     * id.
     */

    public String buildXml(String id, long timestamp[]) throws OutOfMemoryError {
        Stats[] list;

        // The id and timestamp are passed on unchanged; a null list gives an empty string, not null.
        list = entries.getStatsArray(id, timestamp);

        StringBuffer xml = new StringBuffer(1000);

        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                // Fragments are appended in array order with nothing between them.
                xml.append(list[i].toXml());
            }
        }

        return xml.toString();
    }


    /**
     * Creates a new report builder over the given statistics tables. The
     * tables are used as the source of statistics entries to generate the
     * statistics data in XML format.
     */

    public StatisticsReport(StatsTables stats) {
        if (stats != null) {
            entries = stats;
        }
        else {
            throw new IllegalArgumentException(" NetworkStatistics is NULL");
        }
    }


    public String buildXmlEntry(String statsId, Object addressArray) {
        // Unlike buildXml, a missing entry yields null rather than an empty string.
        Stats stats = entries.getStats(statsId, addressArray);

        if (stats != null) {
            return stats.toXml();
        }

        return null;
    }


    /**
     * Returns the statistics tables used by this report builder.
     */

    public StatsTables getEntries() {
        return entries;
    }


    /**
     * Formats the given content string data into a XML document with root
     * element NetworkStatistics. Before returning the document data, this
     * method also inserts an XML stylesheet element in the document, if given
     * stylesheetUrl is not null.
     * 
     * @param content
     *            the content string to be enclosed within the root element
     * @param stylesheetUrl
     *            the relative or absolute URL pointing to the document style
     *            sheet
     */

    public static String wrapDocument(String content, String stylesheetUrl) throws OutOfMemoryError {
        StringBuffer out = new StringBuffer(10000);

        /* add the XML document header */

        out.append(XML_HEADER);

        /* if stylesheet is defined, add the definition */

        if (stylesheetUrl != null) {
            // Only a null URL omits the instruction; an empty string still produces one with an
            // empty href.
            out.append("<?xml:stylesheet type=\"text/xsl\" ");
            out.append("href=\"");
            out.append(stylesheetUrl);
            out.append("\" ?>");
        }

        /* add the rest of the document and return */

        out.append(ROOT_OPEN);
        // Content is inserted as given, so the result is well-formed only if the content already
        // is.
        out.append(content);
        out.append(ROOT_CLOSE);

        return out.toString();
    }
}
