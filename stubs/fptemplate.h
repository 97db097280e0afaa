/* Stand-in fingerprint features, shared by the sensor SDK stand-in (jnifplib) and the engine
 * stand-in (idkit): a 400-byte template holding the block orientation field of the image. */
#ifndef FPTEMPLATE_H
#define FPTEMPLATE_H

#define FPT_SIZE 400

/* Builds the template of an 8-bit grey image: 0 done, 1 image size not supported,
 * 2 too little ridge area. */
int fpt_extract(const unsigned char *img, int width, int height, unsigned char *tpl);

/* Similarity of two templates, -1 to 1; below -1 when either is not a template. */
double fpt_match(const unsigned char *tpl1, const unsigned char *tpl2);

/* Image quality, 0 to 100: the share of ridge blocks weighted by how clear their ridges are. */
int fpt_quality(const unsigned char *img, int width, int height);

#endif
