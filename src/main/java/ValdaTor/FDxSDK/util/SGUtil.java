package ValdaTor.FDxSDK.util;

public class SGUtil {
	/**
	 * Returns 3 when the buffer is empty, otherwise the clamped 0 to 100 score worked out below.
	 */
	public long GetImageQuality(int width, int height, byte[] ImgBuffer, int Bpp) {
		// Compute the quality of the image data
		int nQualityNum = 0;
		int nQualityN = 0;

		int wj = width / 28;
		int th = 10;
		int nsv = 0;
		int dt1 = 2000;
		int dt2 = 3000;

		int sv = 0;
		int x = 0;
		int y = 0;

		if (ImgBuffer.length <= 0) {
			return 3;
		}

		// Vertical differences along sampled columns
		nQualityN = 0;
		x = 0;
		while (x < width) {
			nsv = 0;

			y = 2;
			while (y < height) {
				sv = IMG1(x, y, ImgBuffer, width) - IMG1(x, y - 2, ImgBuffer, width);
				if (sv < 0) {
					sv = -sv;
				}

				if (sv > th) {
					nsv++;
				}
				y = y + 2;
			}
			nQualityN += nsv;
			x = x + wj;
		}

		// Horizontal differences along sampled rows
		x = 2;
		while (x < width) {
			nsv = 0;
			y = 0;
			while (y < height) {
				sv = IMG1(x, y, ImgBuffer, width) - IMG1(x - 2, y, ImgBuffer, width);
				if (sv < 0) {
					sv = -sv;
				}

				if (sv > th) {
					nsv++;
				}
				y = y + 8;
			}

			nQualityN += nsv;
			x = x + 2;
		}
		nQualityNum = nQualityN;
		nQualityNum = nQualityNum - dt1;
		// Worked example: 3500 strong differences give (3500 - 2000) * 100 / 3000 = 50. Counts of
		// 2000 or less clamp to 0, and counts of 5000 or more clamp to 100.
		nQualityNum = (nQualityNum * 100) / dt2;

		if (nQualityNum > 100) {
			nQualityNum = 100;
		} else if (nQualityNum < 0) {
			nQualityNum = 0;
		}

		return nQualityNum;
	}

	private int IMG1(int x, int y, byte[] image, int width) {
		// Pixels are one byte each, stored row-major, read as 0 to 255.
		return image[((y) * width + (x))] & 0xFF;
	}
}
