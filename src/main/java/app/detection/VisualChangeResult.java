/*
 * Immutable holder of three doubles with value equality, a combined hash and a readable string
 * form.
 */
package app.detection;

public final class VisualChangeResult {
    public final double baseline;
    public final double luminance;
    public final double difference;

    public VisualChangeResult(double baseline, double luminance, double difference) {
        this.baseline = baseline;
        this.luminance = luminance;
        this.difference = difference;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof VisualChangeResult == false) return false;
        VisualChangeResult result = (VisualChangeResult) other;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        // This keeps equals consistent with Double.hashCode.
        if (Double.compare(this.baseline, result.baseline) != 0) return false;
        if (Double.compare(this.luminance, result.luminance) != 0) return false;
        return Double.compare(this.difference, result.difference) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds the three hashes as (baseline*31 + luminance)*31 + difference. For example, hashes
        // 1, 2 and 3 give (31+2)*31+3 = 1026.
        return Double.hashCode(this.difference) + ((Double.hashCode(this.luminance) + (Double.hashCode(this.baseline) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "VisualChangeResult(baseline=" + this.baseline + ", luminance=" + this.luminance + ", difference=" + this.difference + ")";
    }
}
