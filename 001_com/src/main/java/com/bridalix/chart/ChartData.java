package com.bridalix.chart;

/**
 * The values of a chart: one LabeledValue slot per series and sample (a slot may be null), the
 * sample labels, the series names, and the time of the last change. A LabeledValue's kind is its
 * series and its index is its sample.
 */
public class ChartData {

    private LabeledValue[][] samples;
    private String[] sampleLabels;
    private String[] seriesNames;
    private long changeTime;

    public ChartData(int seriesCount, int sampleCount) {
        samples = new LabeledValue[seriesCount][sampleCount];
        sampleLabels = new String[sampleCount];
        seriesNames = new String[seriesCount];
        changed();
    }

    private void changed() {
        changeTime = System.currentTimeMillis();
    }

    /**
     * Throws IllegalArgumentException for a series or sample outside the data. The series calls
     * check sample 0, which an empty series passes.
     */
    private void check(int series, int sample) {
        if (series < 0 || series >= samples.length || sample < 0
            || (sample > 0 && sample >= getSampleCount())) {
            throw new IllegalArgumentException("Invalid sample: " + series + ", " + sample);
        }
    }

    public int getSeriesCount() {
        return samples.length;
    }

    /**
     * Existing series keep their samples; new ones are empty.
     */
    public void setSeriesCount(int count) {
        LabeledValue[][] ns = new LabeledValue[count][getSampleCount()];
        System.arraycopy(samples, 0, ns, 0, Math.min(count, samples.length));
        samples = ns;
        seriesNames = resize(seriesNames, count);
        changed();
    }

    public int getSampleCount() {
        return sampleLabels.length;
    }

    /**
     * Every series keeps its leading samples; new slots are empty.
     */
    public void setSampleCount(int count) {
        for (int i = 0; i < samples.length; i++) {
            LabeledValue[] ns = new LabeledValue[count];
            System.arraycopy(samples[i], 0, ns, 0, Math.min(count, samples[i].length));
            samples[i] = ns;
        }
        sampleLabels = resize(sampleLabels, count);
        changed();
    }

    private static String[] resize(String[] a, int count) {
        String[] n = new String[count];
        System.arraycopy(a, 0, n, 0, Math.min(count, a.length));
        return n;
    }

    public LabeledValue[] getSeriesSamples(int series) {
        check(series, 0);
        return samples[series];
    }

    /**
     * Copies the given samples into the series, up to the sample count; null clears the series.
     */
    public void setSeriesSamples(int series, LabeledValue[] values) {
        check(series, 0);
        for (int i = 0; i < getSampleCount(); i++) {
            samples[series][i] = null;
            if (values != null && i < values.length) {
                setSample(series, i, values[i]);
            }
        }
        changed();
    }

    public LabeledValue getSample(int series, int sample) {
        check(series, sample);
        return samples[series][sample];
    }

    public void setSample(int series, int sample, LabeledValue value) {
        check(series, sample);
        if (value != null) {
            value.setKind(series);
            value.setIndex(sample);
        }
        samples[series][sample] = value;
        changed();
    }

    /**
     * Finds the sample whose extra object equals id, or null.
     */
    public LabeledValue findSample(Object id) {
        for (int i = 0; i < samples.length; i++) {
            for (int j = 0; j < samples[i].length; j++) {
                if (samples[i][j] != null && id != null && id.equals(samples[i][j].extra)) {
                    return samples[i][j];
                }
            }
        }
        return null;
    }

    /**
     * Unset samples read as NaN.
     */
    public double[] getSeriesValues(int series) {
        check(series, 0);
        double[] v = new double[getSampleCount()];
        for (int i = 0; i < v.length; i++) {
            v[i] = getValue(series, i);
        }
        return v;
    }

    /**
     * null clears the series; values past the sample count are ignored.
     */
    public void setSeriesValues(int series, double[] values) {
        check(series, 0);
        for (int i = 0; i < getSampleCount(); i++) {
            if (values != null && i < values.length) {
                setValue(series, i, values[i]);
            }
            else {
                samples[series][i] = null;
            }
        }
        changed();
    }

    public double getValue(int series, int sample) {
        LabeledValue v = getSample(series, sample);
        return v != null ? v.getDoubleValue() : Double.NaN;
    }

    public void setValue(int series, int sample, double value) {
        LabeledValue v = getSample(series, sample);
        if (v == null) {
            setSample(series, sample, new LabeledValue(sample, value));
        }
        else {
            v.setValue(value);
        }
        changed();
    }

    /**
     * Writes the value into the first empty slot of the series. When the series is full, shift
     * drops the first sample of every series and appends at the end; without shift the sample
     * count grows by one. Returns the index written.
     */
    public int addValue(int series, double value, boolean shift) {
        return addSample(series, new LabeledValue(0, value), shift);
    }

    public int addSample(int series, LabeledValue value, boolean shift) {
        check(series, 0);
        int pos = 0;
        while (pos < getSampleCount() && samples[series][pos] != null) {
            pos++;
        }
        if (pos == getSampleCount()) {
            if (shift && pos > 0) {
                for (int i = 0; i < samples.length; i++) {
                    System.arraycopy(samples[i], 1, samples[i], 0, pos - 1);
                    samples[i][pos - 1] = null;
                    for (int j = 0; j < pos - 1; j++) {
                        if (samples[i][j] != null) {
                            samples[i][j].setIndex(j);
                        }
                    }
                }
                System.arraycopy(sampleLabels, 1, sampleLabels, 0, pos - 1);
                sampleLabels[--pos] = null;
            }
            else {
                setSampleCount(pos + 1);
            }
        }
        setSample(series, pos, value);
        return pos;
    }

    /**
     * Appends an empty series named id and returns its index.
     */
    public int addSeries(String id, boolean shift) {
        int pos = getSeriesCount();
        setSeriesCount(pos + 1);
        seriesNames[pos] = id;
        return pos;
    }

    public String[] getSampleLabels() {
        return sampleLabels;
    }

    public void setSampleLabels(String[] labels) {
        sampleLabels = resize(labels != null ? labels : new String[0], getSampleCount());
        changed();
    }

    public String getSampleLabel(int sample) {
        check(0, sample);
        return sampleLabels[sample];
    }

    public void setSampleLabel(int sample, String label) {
        check(0, sample);
        sampleLabels[sample] = label;
        changed();
    }

    public String[] getSeriesNames() {
        return seriesNames;
    }

    public void setSeriesNames(String[] names) {
        seriesNames = resize(names != null ? names : new String[0], getSeriesCount());
        changed();
    }

    public String getSeriesName(int series) {
        check(series, 0);
        return seriesNames[series];
    }

    public void setSeriesName(int series, String name) {
        check(series, 0);
        seriesNames[series] = name;
        changed();
    }

    /**
     * The largest value of the series, or 0 when it has no values.
     */
    public double getMaximumValue(int series) {
        return getExtreme(series, true);
    }

    /**
     * The smallest value of the series, or 0 when it has no values.
     */
    public double getMinimumValue(int series) {
        return getExtreme(series, false);
    }

    private double getExtreme(int series, boolean largest) {
        double result = 0;
        boolean found = false;
        for (int i = 0; i < getSampleCount(); i++) {
            double v = getValue(series, i);
            if (!Double.isNaN(v)) {
                result = !found ? v : largest ? Math.max(result, v) : Math.min(result, v);
                found = true;
            }
        }
        return result;
    }

    /**
     * True if the data changed at or after time.
     */
    public boolean hasData(long time) {
        return changeTime >= time;
    }

    /**
     * Sets the selected flag of one sample, of a whole series (index -1), or clears every flag
     * (series -1). A single selection clears the flags of all other samples first.
     */
    public void setSelected(int series, int index, boolean select, boolean overlays) {
        for (int i = 0; i < samples.length; i++) {
            for (int j = 0; j < samples[i].length; j++) {
                LabeledValue v = samples[i][j];
                if (v == null) {
                    continue;
                }
                if (series == -1 || (select && i != series) || (select && index != -1 && j != index)) {
                    v.setFlag(false);
                }
                else if (i == series && (index == -1 || j == index)) {
                    v.setFlag(select);
                }
            }
        }
    }

    public boolean isSelected(int series, int index) {
        LabeledValue v = getSample(series, index);
        return v != null && v.isFlag();
    }
}
