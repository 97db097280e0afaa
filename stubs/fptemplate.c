/* Stand-in fingerprint features: see fptemplate.h. Template layout: "FPT1", blocks across,
 * blocks down, block size, quality, then one byte a block: ridge direction in degrees (0 to 179),
 * or 255 for background. */
#include <math.h>
#include <string.h>
#include "fptemplate.h"

#define BLOCK 16
#define HEADER 8
#define BACKGROUND 255
#define SHIFT 1

/* Orientation and clarity of each block; returns the number of ridge blocks, or -1. */
static int analyse(const unsigned char *img, int w, int h, unsigned char *dir, double *clarity)
{
    int bx = w / BLOCK, by = h / BLOCK, ridges = 0;
    *clarity = 0;
    if (bx < 2 || by < 2 || bx > 255 || by > 255 || bx * by > FPT_SIZE - HEADER)
        return -1;
    for (int j = 0; j < by; j++)
        for (int i = 0; i < bx; i++) {
            double gxx = 0, gyy = 0, gxy = 0, sum = 0, sum2 = 0;
            int n = 0;
            for (int y = j * BLOCK; y < (j + 1) * BLOCK; y++)
                for (int x = i * BLOCK; x < (i + 1) * BLOCK; x++) {
                    double v = img[y * w + x];
                    sum += v;
                    sum2 += v * v;
                    n++;
                    if (x == 0 || y == 0 || x == w - 1 || y == h - 1)
                        continue;
                    double gx = img[y * w + x + 1] - img[y * w + x - 1];
                    double gy = img[(y + 1) * w + x] - img[(y - 1) * w + x];
                    gxx += gx * gx;
                    gyy += gy * gy;
                    gxy += gx * gy;
                }
            double mean = sum / n, spread = sqrt(sum2 / n - mean * mean);
            double energy = gxx + gyy;
            double coherence = energy > 0 ? sqrt((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy) / energy : 0;
            if (spread < 12 || coherence < 0.3) {
                dir[j * bx + i] = BACKGROUND;
                continue;
            }
            double angle = 0.5 * atan2(2 * gxy, gxx - gyy) * 180 / M_PI + 90;
            dir[j * bx + i] = (unsigned char)((int)lround(angle) % 180);
            *clarity += coherence;
            ridges++;
        }
    return ridges;
}

/* Quality from the summed clarity of the ridge blocks */
static int quality(double clarity, int width, int height)
{
    return (int)lround(100.0 * clarity / ((width / BLOCK) * (height / BLOCK)));
}

int fpt_quality(const unsigned char *img, int width, int height)
{
    unsigned char dir[FPT_SIZE];
    double clarity;
    return analyse(img, width, height, dir, &clarity) < 0 ? 0 : quality(clarity, width, height);
}

static int ridgeBlocks(const unsigned char *tpl)
{
    int ridges = 0;
    for (int k = 0; k < tpl[4] * tpl[5]; k++)
        ridges += tpl[HEADER + k] != BACKGROUND;
    return ridges;
}

int fpt_extract(const unsigned char *img, int width, int height, unsigned char *tpl)
{
    double clarity;
    int bx = width / BLOCK, by = height / BLOCK;
    memset(tpl, 0, FPT_SIZE);
    int ridges = analyse(img, width, height, tpl + HEADER, &clarity);
    if (ridges < 0)
        return 1;
    if (ridges * 4 < bx * by)
        return 2;
    memcpy(tpl, "FPT1", 4);
    tpl[4] = bx;
    tpl[5] = by;
    tpl[6] = BLOCK;
    tpl[7] = quality(clarity, width, height);
    return 0;
}

double fpt_match(const unsigned char *t1, const unsigned char *t2)
{
    if (memcmp(t1, "FPT1", 4) || memcmp(t2, "FPT1", 4))
        return -2;
    int bx1 = t1[4], by1 = t1[5], bx2 = t2[4], by2 = t2[5];
    int ridges1 = ridgeBlocks(t1), ridges2 = ridgeBlocks(t2);
    int least = (ridges1 < ridges2 ? ridges1 : ridges2) / 2;
    double best = -1;
    /* best agreement of the two direction fields over small shifts of one against the other */
    for (int dy = -SHIFT; dy <= SHIFT; dy++)
        for (int dx = -SHIFT; dx <= SHIFT; dx++) {
            double sum = 0;
            int n = 0;
            for (int j = 0; j < by1; j++)
                for (int i = 0; i < bx1; i++) {
                    int i2 = i + dx, j2 = j + dy;
                    if (i2 < 0 || j2 < 0 || i2 >= bx2 || j2 >= by2)
                        continue;
                    int a = t1[HEADER + j * bx1 + i], b = t2[HEADER + j2 * bx2 + i2];
                    if (a == BACKGROUND || b == BACKGROUND)
                        continue;
                    sum += cos(2 * (a - b) * M_PI / 180);
                    n++;
                }
            if (n > 0 && n >= least && sum / n > best)
                best = sum / n;
        }
    return best;
}
