package com.altarel.IMP.covi.service;

/**
 * Told by a BackgroundDetector after each item and once when its run ends.
 */
public interface DetectorListener
{
	void onProgress(DetectionProgress progress);

	void onFinished(DetectionProgress progress);
}
