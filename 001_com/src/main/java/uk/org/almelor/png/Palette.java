/*
 * Reduces the colours of one or more images to an indexed palette of at most maxColours entries
 * and then maps ARGB pixels to palette indices. The constructor counts how often each opaque
 * colour occurs, folds every non-opaque pixel into one shared entry, and adds any extra colours
 * with a fixed share of the pixel count. It then repeatedly merges the least-used entry into its
 * nearest neighbour until the size limit holds. Finally it numbers the survivors and records them
 * in a sparse RGB table, which getIndex reads and extends as it maps pixels.
 */
package uk.org.almelor.png;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

public class Palette
{
	/**
	 * Palette order holds ColourEntry objects; each entry's index field is set to its position
	 * here once the constructor has finished merging.
	 */
	Vector entries = new Vector();
	/**
	 * Stays 0 when a transparent slot was reserved at the front of entries, otherwise -1.
	 */
	int transparentIndex;

	/**
	 * Sparse table indexed by red, then green, then blue; the inner arrays are allocated only when
	 * storeEntry first needs them.
	 */
	private ColourEntry[][][] lookup = new ColourEntry[256][][];

	public Palette (BufferedImage[] images, Color[] extraColours,
	                int maxColours, boolean transparent)
	{
		Hashtable hash = new Hashtable();
		// Every pixel whose alpha is below 255 shares this one entry, whose population therefore
		// counts all of them.
		ColourEntry transparentEntry = new ColourEntry();
		if (transparent)
		{
			transparentEntry.population = 0;
			transparentEntry.rgb = 0;
			entries.addElement(transparentEntry);
			transparentIndex = 0;
		}
		else
		{
			transparentIndex = -1;
		}
		// Total pixel count over all images, used later to weight the extra colours.
		int pixelCount = 0;
		for (int i=0; i < images.length; i++)
		{
			BufferedImage image = images[i];
			int width = image.getWidth();
			int height = image.getHeight();
			int[] row = new int[width];
			
			pixelCount += (width*height);
			
			for (int y=0; y < height; y++)
			{
				image.getRGB(0, y, width, 1, row, 0, width);
				for (int x=0; x < width; x++)
				{
					int rgb = row[x];
					Integer key = new Integer(rgb);
					ColourEntry current = 
						(ColourEntry) hash.get(key);
	
					if (current == null)
					{
						int a = rgb >>> 24;
						if (a != 255)
						{// Transparent
							current = transparentEntry;
						}
						else
						{
							current = new ColourEntry();
							current.rgb = rgb;
							current.population = 0;
				
							entries.add(current);
						}
						// Each distinct ARGB value is looked up once, so later pixels of the same
						// value only bump the population.
						hash.put (key, current);
					}
					current.population++;
				}
			}
		}
		if (extraColours != null)
		{
			for (int i=0; i < extraColours.length; i++)
			{
				int rgb = extraColours[i].getRGB();
				Integer key = new Integer(rgb);
				ColourEntry current = 
					(ColourEntry) hash.get(key);
	
				if (current == null)
				{
					
					int a = rgb >>> 24;
					if (a != 255)
					{// Transparent
						current = transparentEntry;
					}
					else
					{
						current = new ColourEntry();
						current.rgb = rgb;
						current.population = 0;
				
						entries.add(current);
					}
					hash.put (key, current);
				}
				// Each extra colour gets an equal share of the pixel count, e.g. 1000 pixels and 4
				// extras add 250 each.
				current.population += (pixelCount/extraColours.length);
			}
		}		
		// Each pass removes exactly one entry, so the loop ends once entries.size() equals
		// maxColours.
		while (entries.size() > maxColours)
		{
			int size = entries.size();
			// The scan starts after the transparent slot (position 0 when there is one), so that
			// slot is never chosen for merging.
			int first = transparentIndex + 1;
			ColourEntry lowest = (ColourEntry) entries.elementAt(first);
			int lowestPop = lowest.population;
			int lowestIndex = first;
			for (int i=first+1; i < size; i++)
			{
				ColourEntry curr = 
					(ColourEntry) entries.elementAt(i);
				if (curr.population < lowestPop)
				{
					lowestPop = curr.population;
					lowest = curr;
					lowestIndex = i;
				}
			}
			// The nearest search must not start at the lowest entry itself, so it starts one further
			// when lowest sits at the first position.
			int closestIndex = first;
			if (lowestIndex == first)
				closestIndex = first+1;
			ColourEntry closest = 
				(ColourEntry) entries.elementAt(closestIndex);
			int closestDistance = closest.colourDistance(lowest);
			for (int i = closestIndex+1; i < size; i++)
			{
				if (i != lowestIndex)
				{
					ColourEntry curr = 
						(ColourEntry) entries.elementAt(i);
					int currDistance = curr.colourDistance(lowest);
					if (currDistance < closestDistance)
					{
						closestDistance = currDistance;
						closest = curr;
						closestIndex = i;
					}
				}
			}
			// Channels become population-weighted averages, e.g. red 100 with 3 pixels and red 200
			// with 1 pixel gives (300+200)/4 = 125.
			int newPopulation = closest.population + lowest.population;
			closest.setRed (((closest.getRed() * closest.population) + 
			               (lowest.getRed() * lowest.population)) / 
	                    newPopulation);
			closest.setGreen (((closest.getGreen() * closest.population) + 
			               (lowest.getGreen() * lowest.population)) / 
	                    newPopulation);
			closest.setBlue (((closest.getBlue() * closest.population) + 
			               (lowest.getBlue() * lowest.population)) / 
	                    newPopulation);
			closest.population = newPopulation;
			lowest.parent = closest;
			entries.removeElementAt(lowestIndex);
		}
		if (transparent)
		{// Workout the value for transparent
			// Counts down from -1 until it finds a value that no pixel or extra colour used as a
			// key, then keeps only its low 24 bits as the transparent entry's RGB.
			int rgb = -1;
			while (hash.get(new Integer(rgb)) != null)
				rgb--;
			transparentEntry.rgb = rgb & 0xffffff;
		}
		// Indices are assigned only after merging, so they match the final order that getRed,
		// getGreen and getBlue read.
		for (int i=0; i < entries.size(); i++)
		{
			ColourEntry curr = 
				(ColourEntry) entries.elementAt(i);
			curr.index = i;
			storeEntry (curr.rgb, curr);
		}
	}
	
	/**
	 * Wraps the single image in an array and passes no extra colours.
	 */
	public Palette (BufferedImage image, int maxColours, boolean transparent)
	{
		this (new BufferedImage[] { image }, null, maxColours, transparent);
	}
	
	public int getRed (int i)
	{
		return ((ColourEntry)entries.elementAt(i)).getRed();
	}

	public int getGreen (int i)
	{
		return ((ColourEntry)entries.elementAt(i)).getGreen();
	}

	public int getBlue (int i)
	{
		return ((ColourEntry)entries.elementAt(i)).getBlue();
	}
	
	public int getSize()
	{
		return entries.size();
	}
	
	public int getTransparentIndex()
	{
		return transparentIndex;
	}

	/**
	 * The cast keeps the low 8 bits, so indices 128 to 255 become negative bytes but keep the
	 * unsigned bit pattern.
	 */
	public byte[] getIndices (int[] from, int start, int count)
	{
		byte[] to = new byte[count];
		int pos=start;
		for (int i=0; i < count; i++)
		{
			to[i] = (byte) getIndex(from[pos]);
			pos++;
		}
		return to;
	}

	public int getIndex (int rgb)
	{
		// With a transparent slot, any pixel whose alpha is not 255 maps straight to it, without
		// looking at its colour.
		if ((rgb>>>24) != 255 && transparentIndex != -1)
			return transparentIndex;
		
		ColourEntry entry = findEntry (rgb);
		if (entry == null)
		{
			// Falls back to a linear search for the smallest squared distance that skips the
			// transparent slot; ties keep the earlier entry.
			int nearest = 0;
			int distance = Integer.MAX_VALUE;
			for (int i=0; i < entries.size(); i++)
			{
				if (i == transparentIndex)
					continue;
				ColourEntry curr = 
					(ColourEntry) entries.elementAt(i);
				int newDist = curr.rgbDistance(rgb);
				if (newDist < distance)
				{	
					distance = newDist;
					nearest = i;
				}
			}
			entry = (ColourEntry) entries.elementAt(nearest);
			// Caches the result so later pixels of the same RGB skip the search.
			storeEntry(rgb, entry);
		}
		return entry.index;
	}
	
	private ColourEntry findEntry (int rgb)
	{
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;
		// A missing red or green level means no colour with that prefix has been stored yet.
		if (lookup[r] == null)
			return null;
		if (lookup[r][g] == null)
			return null;
		return lookup[r][g][b];
	}

	private void storeEntry (int rgb, ColourEntry e)
	{
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;
		// Alpha is ignored, so colours that differ only in alpha share one slot.
		if (lookup[r] == null)
			lookup[r] = new ColourEntry[256][];
		if (lookup[r][g] == null)
			lookup[r][g] = new ColourEntry[256];
		lookup[r][g][b] = e;
	}
	
	private static class ColourEntry
	{
		int population;
		int rgb;
		ColourEntry parent = null;
		int index;

		/**
		 * Sums squared differences of the low three bytes, ignoring alpha; e.g. 0x102030 against
		 * 0x102034 gives 4*4 = 16.
		 */
		int colourDistance (ColourEntry other)
		{
			int val1 = rgb;
			int val2 = other.rgb;
			int total = 0;
			for (int i=0; i < 3; i++)
			{
				int dif = (val1&0xff) - (val2&0xff);
				total += (dif*dif);
				val1 = val1 >>> 8;
				val2 = val2 >>> 8;
			}
			return total;
		}

		int rgbDistance (int val2)
		{
			int val1 = rgb;
			int total = 0;
			for (int i=0; i < 3; i++)
			{
				int dif = (val1&0xff) - (val2&0xff);
				total += (dif*dif);
				val1 = val1 >>> 8;
				val2 = val2 >>> 8;
			}
			return total;
		}
		
		int getRed()
		{
			return (rgb >> 16) & 0xff;
		}
		int getBlue()
		{
			return rgb & 0xff;
		}

		int getGreen()
		{
			return (rgb >> 8) & 0xff;
		}

		/**
		 * Keeps alpha and the other channels; value must lie within 0 to 255 or it spills into the
		 * neighbouring bytes.
		 */
		void setRed (int value)
		{
			rgb = (rgb & 0xff00ffff) | (value<<16);
		}

		void setGreen (int value)
		{
			rgb = (rgb & 0xffff00ff) | (value<<8);
		}

		void setBlue (int value)
		{
			rgb = (rgb & 0xffffff00) | value;
		}

	}

}
