package com.altarel.IMP.curation.strategy;

import android.graphics.Bitmap;

/**
 * How a photo is judged: its sharpness (edge strength), its exposure (mean brightness away from
 * black and white) and a 64-bit average-hash signature that tells near-duplicates apart. Scores run
 * from 0 to 1.
 */
public class CurationStrategy
{
    /** Side of the square the photo is reduced to before it is judged. */
    public static final int ANALYSIS_SIZE = 64;

    private final float sharpnessWeight;
    private final float exposureWeight;

    public CurationStrategy()
    {
        this(0.7f, 0.3f);
    }

    public CurationStrategy(float sharpnessWeight, float exposureWeight)
    {
        this.sharpnessWeight = sharpnessWeight;
        this.exposureWeight = exposureWeight;
    }

    /**
     * What the strategy found in one photo.
     */
    public static final class Evaluation
    {
        public final float score;
        public final float sharpness;
        public final float exposure;
        /** 8 bytes: one bit per cell of an 8x8 grid, set where the cell is brighter than the mean. */
        public final byte[] signature;

        Evaluation(float score, float sharpness, float exposure, byte[] signature)
        {
            this.score = score;
            this.sharpness = sharpness;
            this.exposure = exposure;
            this.signature = signature;
        }
    }

    public Evaluation evaluate(Bitmap bitmap)
    {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, ANALYSIS_SIZE, ANALYSIS_SIZE, true);
        int n = ANALYSIS_SIZE;
        float[] luma = new float[n * n];
        int[] pixels = new int[n * n];
        small.getPixels(pixels, 0, n, 0, 0, n, n);
        double sum = 0;
        for (int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            luma[i] = (0.299f * ((p >> 16) & 0xff) + 0.587f * ((p >> 8) & 0xff) + 0.114f * (p & 0xff)) / 255f;
            sum += luma[i];
        }
        float mean = (float) (sum / luma.length);

        // Sharpness: mean absolute Laplacian, scaled so a crisp photo reaches about 1.
        double edges = 0;
        for (int y = 1; y < n - 1; y++)
        {
            for (int x = 1; x < n - 1; x++)
            {
                int i = y * n + x;
                edges += Math.abs(4 * luma[i] - luma[i - 1] - luma[i + 1] - luma[i - n] - luma[i + n]);
            }
        }
        float sharpness = (float) Math.min(1.0, edges / ((n - 2) * (n - 2)) * 8.0);

        // Exposure: 1 at mid grey, falling to 0 at black or white.
        float exposure = 1f - Math.abs(mean - 0.5f) * 2f;

        byte[] signature = new byte[8];
        int cell = n / 8;
        double[] cells = new double[64];
        double cellSum = 0;
        for (int cy = 0; cy < 8; cy++)
        {
            for (int cx = 0; cx < 8; cx++)
            {
                double c = 0;
                for (int y = cy * cell; y < (cy + 1) * cell; y++)
                {
                    for (int x = cx * cell; x < (cx + 1) * cell; x++)
                    {
                        c += luma[y * n + x];
                    }
                }
                cells[cy * 8 + cx] = c;
                cellSum += c;
            }
        }
        double cellMean = cellSum / 64;
        for (int i = 0; i < 64; i++)
        {
            if (cells[i] > cellMean)
            {
                signature[i / 8] |= (byte) (1 << (i % 8));
            }
        }
        if (small != bitmap)
        {
            small.recycle();
        }
        float score = sharpnessWeight * sharpness + exposureWeight * exposure;
        return new Evaluation(score, sharpness, exposure, signature);
    }
}
