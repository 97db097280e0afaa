/* Stand-in for the fingerprint engine library idkit that IDKit and User bind through JNA, and for
 * the identification server it reaches in client mode. Local mode keeps its database in the file
 * named to IEngine_Connect; client mode in the file named by the environment variable
 * IDKIT_SERVER_DB. Images are 8-bit grey BMP; features and scores come from fptemplate.c.
 * Minutiae are a plain stand-in: one point, of type ending, at the centre of every second ridge
 * block across and down, its angle the block's ridge direction; the minutiae image is the
 * fingerprint image with a black square on each point. */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "fptemplate.h"

#define E_NOERROR 0
#define E_BADPARAM 1101
#define E_NOFINGERPRINT 1102
#define E_DBOPEN 1111
#define E_BADIMAGE 1115
#define E_INIT 1116
#define E_FILE 1117
#define E_BADUSER 1118
#define E_BADINDEX 1119
#define E_NULLPARAM 1121
#define E_NOIMAGE 1123
#define E_NONEXISTINGID 1125
#define E_BADUSERID 1127
#define E_DBFULL 1128
#define E_BADFORMAT 1132
#define E_BADVALUE 1133
#define E_BADTEMPLATE 1135
#define E_CONSTR 1202
#define E_NOTCONNECTED 1204

#define MAX_FINGERS 20
#define USER_LIMIT 10000
#define PARAMS 8
#define BMP_HEADER 1078

typedef struct {
    int position, quality, width, height;
    unsigned char tpl[FPT_SIZE];
    unsigned char *image;
} Finger;

typedef struct {
    int count, customSize;
    Finger fingers[MAX_FINGERS];
    unsigned char *custom;
} User;

typedef struct {
    int id;
    User *user;
} Record;

typedef struct {
    int major, minor;
} Version;

typedef struct {
    unsigned char angle;
    short x, y;
    unsigned char type;
} Minutia;

static const int defaults[PARAMS] = {1, 0, 0, 500, 0, 1, 5, 0};
static int params[PARAMS], initialized, connected, records, hasKey;
static Record *db;
static char dbPath[4096];
static unsigned char cryptKey[32];

#define NEED_INIT() if (!initialized) return E_INIT
#define NEED_DB() NEED_INIT(); if (!connected) return E_NOTCONNECTED
#define NEED_USER(u) NEED_INIT(); if (!(u)) return E_BADUSER
#define NEED_FINGER(u, i) NEED_USER(u); if ((i) < 0 || (i) >= (u)->count) return E_BADINDEX
#define NEED_RECORD(r, id) Record *r = findRecord(id); if (!r) return E_NONEXISTINGID

/* ---- byte buffers ---- */
typedef struct {
    unsigned char *data;
    size_t size;
} Buf;

static void put(Buf *b, const void *p, size_t n)
{
    b->data = realloc(b->data, b->size + n);
    memcpy(b->data + b->size, p, n);
    b->size += n;
}

static void put32(Buf *b, int v)
{
    put(b, &v, 4);
}

typedef struct {
    const unsigned char *p;
    size_t left;
    int bad;
} Reader;

static void get(Reader *r, void *out, size_t n)
{
    if (r->bad || n > r->left) {
        r->bad = 1;
        memset(out, 0, n);
        return;
    }
    memcpy(out, r->p, n);
    r->p += n;
    r->left -= n;
}

static int get32(Reader *r)
{
    int v;
    get(r, &v, 4);
    return v;
}

static int rd32(const unsigned char *p)
{
    return p[0] | p[1] << 8 | p[2] << 16 | p[3] << 24;
}

static void wr32(unsigned char *p, int v)
{
    for (int i = 0; i < 4; i++)
        p[i] = v >> (8 * i);
}

/* ---- users ---- */
static void clearFingers(User *u)
{
    for (int i = 0; i < u->count; i++)
        free(u->fingers[i].image);
    u->count = 0;
}

static void clearUser(User *u)
{
    clearFingers(u);
    free(u->custom);
    u->custom = NULL;
    u->customSize = 0;
}

static void copyUser(User *to, const User *from, int images)
{
    clearUser(to);
    *to = *from;
    to->custom = NULL;
    if (from->customSize) {
        to->custom = malloc(from->customSize);
        memcpy(to->custom, from->custom, from->customSize);
    }
    for (int i = 0; i < from->count; i++) {
        Finger *f = &to->fingers[i];
        if (f->image && images) {
            f->image = malloc(f->width * f->height);
            memcpy(f->image, from->fingers[i].image, f->width * f->height);
        } else
            f->image = NULL;
    }
}

/* ---- BMP, 8-bit grey ---- */
static int bmpSize(int w, int h)
{
    return BMP_HEADER + ((w + 3) & ~3) * h;
}

static void toBmp(const unsigned char *raw, int w, int h, unsigned char *bmp)
{
    int stride = (w + 3) & ~3;
    memset(bmp, 0, bmpSize(w, h));
    bmp[0] = 'B';
    bmp[1] = 'M';
    wr32(bmp + 2, bmpSize(w, h));
    wr32(bmp + 10, BMP_HEADER);
    wr32(bmp + 14, 40);
    wr32(bmp + 18, w);
    wr32(bmp + 22, h);
    bmp[26] = 1;
    bmp[28] = 8;
    wr32(bmp + 34, stride * h);
    wr32(bmp + 38, 19685); /* 500 DPI */
    wr32(bmp + 42, 19685);
    wr32(bmp + 46, 256);
    for (int i = 0; i < 256; i++)
        bmp[54 + 4 * i] = bmp[55 + 4 * i] = bmp[56 + 4 * i] = i;
    for (int y = 0; y < h; y++)
        memcpy(bmp + BMP_HEADER + (size_t)(h - 1 - y) * stride, raw + (size_t)y * w, w);
}

/* Reads the size, and the pixels when raw is not NULL. */
static int fromBmp(const unsigned char *bmp, int *w, int *h, unsigned char *raw)
{
    if (!bmp)
        return E_NULLPARAM;
    if (bmp[0] != 'B' || bmp[1] != 'M' || bmp[28] != 8 || rd32(bmp + 30) != 0)
        return E_BADIMAGE;
    int width = rd32(bmp + 18), height = rd32(bmp + 22), offset = rd32(bmp + 10);
    int bottomUp = height > 0, stride = (width + 3) & ~3;
    height = abs(height);
    if (width <= 0 || height == 0 || offset < 54 || rd32(bmp + 2) < offset + stride * height)
        return E_BADIMAGE;
    *w = width;
    *h = height;
    const unsigned char *palette = bmp + 14 + rd32(bmp + 14);
    for (int y = 0; raw && y < height; y++)
        for (int x = 0; x < width; x++) {
            const unsigned char *c = palette + 4 * bmp[offset + (bottomUp ? height - 1 - y : y) * stride + x];
            raw[y * width + x] = (c[0] + c[1] + c[2]) / 3;
        }
    return E_NOERROR;
}

/* Reads a whole file, with room after it for a BMP header that the file lacks. */
static int readFile(const char *name, unsigned char **data, size_t *size)
{
    FILE *file = name ? fopen(name, "rb") : NULL;
    if (!file)
        return E_FILE;
    fseek(file, 0, SEEK_END);
    *size = ftell(file);
    rewind(file);
    *data = calloc(1, *size + BMP_HEADER);
    size_t n = fread(*data, 1, *size, file);
    fclose(file);
    return n == *size ? E_NOERROR : E_FILE;
}

static int writeFile(const char *name, const void *data, size_t size)
{
    FILE *file = name ? fopen(name, "wb") : NULL;
    if (!file)
        return E_FILE;
    size_t n = fwrite(data, 1, size, file);
    return fclose(file) == 0 && n == size ? E_NOERROR : E_FILE;
}

/* Fills a fingerprint from BMP data: its image and its features. */
static int makeFinger(Finger *f, int position, const unsigned char *bmp)
{
    int w, h, error = fromBmp(bmp, &w, &h, NULL);
    if (error)
        return error;
    unsigned char *raw = malloc((size_t)w * h);
    fromBmp(bmp, &w, &h, raw);
    int status = fpt_extract(raw, w, h, f->tpl);
    if (status) {
        free(raw);
        return status == 1 ? E_BADIMAGE : E_NOFINGERPRINT;
    }
    f->position = position;
    f->quality = f->tpl[7];
    f->width = w;
    f->height = h;
    f->image = raw;
    return E_NOERROR;
}

/* ---- serialization: magic, images flag, length, checksum, then the body ---- */
static void scramble(unsigned char *p, size_t n)
{
    for (size_t i = 0; hasKey && i < n; i++)
        p[i] ^= cryptKey[i % 32] ^ (unsigned char)(i * 131);
}

static unsigned checksum(const unsigned char *p, size_t n)
{
    unsigned sum = 7;
    for (size_t i = 0; i < n; i++)
        sum = sum * 31 + p[i];
    return sum;
}

static Buf serialize(const User *u, int images, int scrambled)
{
    Buf b = {0}, body = {0};
    put32(&body, u->count);
    for (int i = 0; i < u->count; i++) {
        const Finger *f = &u->fingers[i];
        int withImage = images && f->image;
        put32(&body, f->position);
        put(&body, f->tpl, FPT_SIZE);
        put32(&body, withImage ? f->width : 0);
        put32(&body, withImage ? f->height : 0);
        if (withImage)
            put(&body, f->image, (size_t)f->width * f->height);
    }
    put32(&body, u->customSize);
    put(&body, u->custom, u->customSize);
    put(&b, "IDKU", 4);
    put32(&b, 16 + body.size);
    put32(&b, checksum(body.data, body.size));
    put32(&b, images);
    if (scrambled)
        scramble(body.data, body.size);
    put(&b, body.data, body.size);
    free(body.data);
    return b;
}

/* Reads a serialized user; returns the bytes it took, or 0 when the data is not valid. */
static size_t deserialize(User *u, const unsigned char *data, size_t limit, int scrambled)
{
    if (limit < 16 || memcmp(data, "IDKU", 4))
        return 0;
    size_t size = rd32(data + 4);
    if (size < 16 || size > limit)
        return 0;
    unsigned char *body = malloc(size - 16);
    memcpy(body, data + 16, size - 16);
    if (scrambled)
        scramble(body, size - 16);
    Reader r = {body, size - 16, (unsigned)rd32(data + 8) != checksum(body, size - 16)};
    clearUser(u);
    int count = get32(&r);
    for (int i = 0; !r.bad && i < count && i < MAX_FINGERS; i++) {
        Finger *f = &u->fingers[i];
        f->position = get32(&r);
        get(&r, f->tpl, FPT_SIZE);
        f->quality = f->tpl[7];
        f->width = get32(&r);
        f->height = get32(&r);
        f->image = NULL;
        if (f->width > 0 && f->height > 0) {
            f->image = malloc((size_t)f->width * f->height);
            get(&r, f->image, (size_t)f->width * f->height);
        }
        u->count = i + 1;
    }
    u->customSize = get32(&r);
    if (!r.bad && u->customSize > 0) {
        u->custom = malloc(u->customSize);
        get(&r, u->custom, u->customSize);
    }
    free(body);
    if (r.bad) {
        clearUser(u);
        return 0;
    }
    return size;
}

/* ---- database ---- */
static void closeDb(void)
{
    for (int i = 0; i < records; i++) {
        clearUser(db[i].user);
        free(db[i].user);
    }
    free(db);
    db = NULL;
    records = connected = 0;
}

static int saveDb(void)
{
    Buf b = {0};
    put(&b, "IDKD", 4);
    for (int i = 0; i < records; i++) {
        Buf u = serialize(db[i].user, 1, 0);
        put32(&b, db[i].id);
        put(&b, u.data, u.size);
        free(u.data);
    }
    int error = writeFile(dbPath, b.data, b.size);
    free(b.data);
    return error ? E_DBOPEN : E_NOERROR;
}

static int openDb(const char *path)
{
    unsigned char *data = NULL;
    size_t size;
    closeDb();
    snprintf(dbPath, sizeof dbPath, "%s", path);
    int error = readFile(path, &data, &size);
    if (!data) /* no file yet: a new database */
        return saveDb() ? E_DBOPEN : (connected = 1, E_NOERROR);
    if (error || size < 4 || memcmp(data, "IDKD", 4)) {
        free(data);
        return E_DBOPEN;
    }
    for (size_t at = 4; at + 4 < size; records++) {
        db = realloc(db, (records + 1) * sizeof *db);
        db[records].id = rd32(data + at);
        db[records].user = calloc(1, sizeof(User));
        size_t used = deserialize(db[records].user, data + at + 4, size - at - 4, 0);
        if (!used) {
            free(data);
            free(db[records].user);
            closeDb();
            return E_DBOPEN;
        }
        at += 4 + used;
    }
    free(data);
    connected = 1;
    return E_NOERROR;
}

static Record *findRecord(int id)
{
    for (int i = 0; i < records; i++)
        if (db[i].id == id)
            return &db[i];
    return NULL;
}

static int store(const User *u, int id)
{
    Record *r = findRecord(id);
    if (!r) {
        if (records >= USER_LIMIT)
            return E_DBFULL;
        db = realloc(db, (records + 1) * sizeof *db);
        r = &db[records++];
        r->id = id;
        r->user = calloc(1, sizeof(User));
    }
    copyUser(r->user, u, params[5]);
    return saveDb();
}

/* ---- matching ---- */
static int fingerScore(const Finger *a, const Finger *b)
{
    /* similarity 0.3 to 1 scaled to 0 to 20000 */
    double similarity = fpt_match(a->tpl, b->tpl);
    return similarity > 0.3 ? (int)lround((similarity - 0.3) / 0.7 * 20000) : 0;
}

/* Best score of the probe's fingerprint index (or all when index < 0) against the user's. */
static int bestScore(const User *probe, int index, const User *u, int *bestIndex)
{
    int best = 0;
    *bestIndex = 0;
    for (int i = index < 0 ? 0 : index; i < (index < 0 ? probe->count : index + 1); i++)
        for (int j = 0; j < u->count; j++) {
            int score = fingerScore(&probe->fingers[i], &u->fingers[j]);
            if (score > best) {
                best = score;
                *bestIndex = j;
            }
        }
    return best;
}

static int search(const User *probe, int index, int count, const int *ids, int *results, int *bestIndexes, int *scores)
{
    int n = params[0];
    NEED_DB();
    if (!probe)
        return E_BADUSER;
    if (index >= probe->count)
        return E_BADINDEX;
    if (!results || !scores)
        return E_NULLPARAM;
    for (int k = 0; k < n; k++) {
        results[k] = scores[k] = 0;
        if (bestIndexes)
            bestIndexes[k] = 0;
    }
    for (int i = 0; i < records; i++) {
        int chosen = !ids;
        for (int s = 0; ids && s < count; s++)
            chosen |= ids[s] == db[i].id;
        int best, score = chosen ? bestScore(probe, index, db[i].user, &best) : 0;
        if (!chosen || (params[1] >= 1 && score < params[1]))
            continue;
        /* insert in score order */
        for (int k = 0; k < n; k++)
            if (results[k] == 0 || score > scores[k]) {
                for (int m = n - 1; m > k; m--) {
                    results[m] = results[m - 1];
                    scores[m] = scores[m - 1];
                    if (bestIndexes)
                        bestIndexes[m] = bestIndexes[m - 1];
                }
                results[k] = db[i].id;
                scores[k] = score;
                if (bestIndexes)
                    bestIndexes[k] = best;
                break;
            }
    }
    return E_NOERROR;
}

/* ---- module ---- */
static void reset(void)
{
    closeDb();
    memcpy(params, defaults, sizeof params);
    hasKey = 0;
}

int IEngine_InitModule(void)
{
    reset();
    initialized = 1;
    return E_NOERROR;
}

int IEngine_InitClient(const char *connection)
{
    reset();
    initialized = 0;
    if (!connection)
        return E_NULLPARAM;
    const char *server = strstr(connection, "server=");
    server = server ? server + 7 : connection;
    const char *colon = strchr(server, ':');
    if (!colon || colon == server || colon[1] < '0' || colon[1] > '9')
        return E_CONSTR;
    const char *path = getenv("IDKIT_SERVER_DB");
    if (!path)
        return E_NOTCONNECTED;
    int error = openDb(path);
    initialized = !error;
    return error;
}

void IEngine_TerminateModule(void)
{
    reset();
    initialized = 0;
}

const char *IEngine_GetErrorMsg(int error)
{
    static const struct {
        int code;
        const char *text;
    } texts[] = {
        {0, "No error"}, {1101, "Invalid parameter"}, {1102, "Image does not contain a fingerprint"},
        {1111, "Error opening the database file"}, {1112, "Database file does not exist"},
        {1113, "Access to the database file denied"}, {1114, "Blank fingerprint image"},
        {1115, "Unsupported fingerprint image format"}, {1116, "The engine has not been initialized"},
        {1117, "Error reading or accessing file"}, {1118, "Invalid user handle"}, {1119, "Invalid index"},
        {1120, "Memory allocation failed"}, {1121, "NULL parameter"}, {1122, "Unspecified error"},
        {1123, "No image attached to the fingerprint"}, {1124, "Internal error"},
        {1125, "User ID does not exist in the database"}, {1126, "User ID already exists in the database"},
        {1127, "Invalid user ID"}, {1128, "Database is full"}, {1129, "Wrong or damaged license"},
        {1130, "Expired license"}, {1131, "A required library is missing"}, {1132, "Invalid format"},
        {1133, "Invalid value"}, {1134, "Inconsistent size"}, {1135, "Corrupted template"},
        {1140, "Bad size of crypt key (must be exactly 32 bytes)"}, {1201, "Server exception"},
        {1202, "Invalid connection string"}, {1203, "Invalid connection type"}, {1204, "Not connected"},
        {1205, "Maximum number of connected clients reached"},
    };
    for (size_t i = 0; i < sizeof texts / sizeof texts[0]; i++)
        if (texts[i].code == error)
            return texts[i].text;
    return "Unknown error";
}

void IEngine_GetVersionInfo(Version *version)
{
    version->major = 1;
    version->minor = 0;
}

int IEngine_SetCryptKey(const unsigned char *key)
{
    NEED_INIT();
    hasKey = key != NULL;
    if (key)
        memcpy(cryptKey, key, 32);
    return E_NOERROR;
}

int IEngine_GetParameter(int n, int *value)
{
    NEED_INIT();
    if (n < 0 || n >= PARAMS || !value)
        return E_BADPARAM;
    *value = params[n];
    return E_NOERROR;
}

int IEngine_SetParameter(int n, int value)
{
    NEED_INIT();
    if (n < 0 || n >= PARAMS)
        return E_BADPARAM;
    if (value < 0)
        return E_BADVALUE;
    params[n] = value;
    return E_NOERROR;
}

/* ---- database calls ---- */
int IEngine_Connect(const char *path)
{
    NEED_INIT();
    return path ? openDb(path) : E_NULLPARAM;
}

int IEngine_ClearDatabase(void)
{
    NEED_DB();
    closeDb();
    connected = 1;
    return saveDb();
}

int IEngine_GetUserLimit(int *limit)
{
    NEED_INIT();
    *limit = USER_LIMIT;
    return E_NOERROR;
}

int IEngine_GetUserCount(int *count)
{
    NEED_DB();
    *count = records;
    return E_NOERROR;
}

int IEngine_GetUserIDs(int *ids, int count)
{
    NEED_DB();
    for (int i = 0; i < count; i++)
        ids[i] = i < records ? db[i].id : 0;
    return E_NOERROR;
}

int IEngine_RegisterUser(User *u, int *id)
{
    int next = 1;
    NEED_DB();
    if (!u || u->count == 0)
        return E_BADUSER;
    for (int i = 0; i < records; i++)
        if (db[i].id >= next)
            next = db[i].id + 1;
    *id = next;
    return store(u, next);
}

int IEngine_RegisterUserAs(User *u, int id)
{
    NEED_DB();
    if (!u || u->count == 0)
        return E_BADUSER;
    return id < 1 ? E_BADUSERID : store(u, id);
}

int IEngine_UpdateUser(User *u, int id)
{
    NEED_DB();
    if (!u || u->count == 0)
        return E_BADUSER;
    return findRecord(id) ? store(u, id) : E_NONEXISTINGID;
}

int IEngine_RemoveUser(int id)
{
    NEED_DB();
    NEED_RECORD(r, id);
    clearUser(r->user);
    free(r->user);
    *r = db[--records];
    return saveDb();
}

int IEngine_GetUser(User *u, int id)
{
    NEED_USER(u);
    NEED_DB();
    NEED_RECORD(r, id);
    copyUser(u, r->user, 1);
    return E_NOERROR;
}

int IEngine_FindUser(User *u, int *results, int *scores)
{
    return search(u, -1, 0, NULL, results, NULL, scores);
}

int IEngine_FindUserInSelection(User *u, int count, const int *ids, int *results, int *scores)
{
    return search(u, -1, count, ids, results, NULL, scores);
}

int IEngine_FindFingerprint(User *u, int index, int *results, int *bestIndexes, int *scores)
{
    NEED_FINGER(u, index);
    return search(u, index, 0, NULL, results, bestIndexes, scores);
}

int IEngine_FindFingerprintInSelection(User *u, int index, int count, const int *ids, int *results, int *bestIndexes, int *scores)
{
    NEED_FINGER(u, index);
    return search(u, index, count, ids, results, bestIndexes, scores);
}

int IEngine_MatchUser(User *u, int id, int *score)
{
    int best;
    NEED_USER(u);
    NEED_DB();
    NEED_RECORD(r, id);
    *score = bestScore(u, -1, r->user, &best);
    return E_NOERROR;
}

int IEngine_MatchFingerprint(User *u, int index, int id, int *bestIndex, int *score)
{
    NEED_FINGER(u, index);
    NEED_DB();
    NEED_RECORD(r, id);
    *score = bestScore(u, index, r->user, bestIndex);
    return E_NOERROR;
}

int IEngine_MatchUsers(User *u1, User *u2, int *score)
{
    int best;
    NEED_USER(u1);
    NEED_USER(u2);
    *score = bestScore(u1, -1, u2, &best);
    return E_NOERROR;
}

int IEngine_MatchFingerprints(User *u1, int index1, User *u2, int index2, int *score)
{
    NEED_FINGER(u1, index1);
    NEED_FINGER(u2, index2);
    *score = fingerScore(&u1->fingers[index1], &u2->fingers[index2]);
    return E_NOERROR;
}

/* ---- users ---- */
User *IEngine_InitUser(void)
{
    return calloc(1, sizeof(User));
}

int IEngine_FreeUser(User *u)
{
    if (u)
        clearUser(u);
    free(u);
    return E_NOERROR;
}

int IEngine_ClearUser(User *u)
{
    NEED_USER(u);
    clearUser(u);
    return E_NOERROR;
}

int IEngine_SetCustomData(User *u, const unsigned char *data, int size)
{
    NEED_USER(u);
    free(u->custom);
    u->custom = NULL;
    u->customSize = data && size > 0 ? size : 0;
    if (u->customSize) {
        u->custom = malloc(size);
        memcpy(u->custom, data, size);
    }
    return E_NOERROR;
}

int IEngine_GetCustomData(User *u, unsigned char *data, int *size)
{
    NEED_USER(u);
    if (data && *size < u->customSize)
        return E_BADPARAM;
    if (data)
        memcpy(data, u->custom, u->customSize);
    *size = u->customSize;
    return E_NOERROR;
}

/* AddFingerprint and SetFingerprint take the finger position where the header says format. */
int IEngine_SetFingerprint(User *u, int index, int position, const unsigned char *bmp)
{
    Finger f;
    NEED_USER(u);
    if (index < 0 || index > u->count || index >= MAX_FINGERS)
        return E_BADINDEX;
    int error = makeFinger(&f, position, bmp);
    if (error)
        return error;
    if (index == u->count)
        u->count++;
    else
        free(u->fingers[index].image);
    u->fingers[index] = f;
    return E_NOERROR;
}

int IEngine_AddFingerprint(User *u, int position, const unsigned char *bmp)
{
    NEED_USER(u);
    return IEngine_SetFingerprint(u, u->count, position, bmp);
}

int IEngine_SetFingerprintFromFile(User *u, int index, int position, const char *name)
{
    unsigned char *data = NULL;
    size_t size;
    NEED_USER(u);
    int error = readFile(name, &data, &size);
    if (!error)
        error = IEngine_SetFingerprint(u, index, position, data);
    free(data);
    return error;
}

int IEngine_AddFingerprintFromFile(User *u, int position, const char *name)
{
    NEED_USER(u);
    return IEngine_SetFingerprintFromFile(u, u->count, position, name);
}

int IEngine_RemoveFingerprint(User *u, int index)
{
    NEED_FINGER(u, index);
    free(u->fingers[index].image);
    memmove(&u->fingers[index], &u->fingers[index + 1], (u->count - index - 1) * sizeof(Finger));
    u->count--;
    return E_NOERROR;
}

int IEngine_SetFingerPosition(User *u, int index, int position)
{
    NEED_FINGER(u, index);
    if (position < 0 || position > 10)
        return E_BADVALUE;
    u->fingers[index].position = position;
    return E_NOERROR;
}

int IEngine_GetFingerPosition(User *u, int index, int *position)
{
    NEED_FINGER(u, index);
    *position = u->fingers[index].position;
    return E_NOERROR;
}

int IEngine_GetFingerprintQuality(User *u, int index, int *quality)
{
    NEED_FINGER(u, index);
    *quality = u->fingers[index].quality;
    return E_NOERROR;
}

int IEngine_GetFingerprintCount(User *u, int *count)
{
    NEED_USER(u);
    *count = u->count;
    return E_NOERROR;
}

/* Minutiae stand-in: see the top of this file. */
static int minutiae(const Finger *f, Minutia *points)
{
    const unsigned char *t = f->tpl;
    int n = 0;
    for (int j = 0; j < t[5]; j += 2)
        for (int i = 0; i < t[4] && n < 256; i += 2) {
            int direction = t[8 + j * t[4] + i];
            if (direction == 255)
                continue;
            Minutia m = {direction * 256 / 360, i * t[6] + t[6] / 2, j * t[6] + t[6] / 2, 1};
            points[n++] = m;
        }
    return n;
}

/* The BMP of a fingerprint's image, with its minutiae marked when marked is set. */
static int fingerBmp(User *u, int index, int format, int marked, unsigned char *data, int *size)
{
    Minutia points[256];
    NEED_FINGER(u, index);
    Finger *f = &u->fingers[index];
    if (format != 0)
        return E_BADFORMAT;
    if (!f->image)
        return E_NOIMAGE;
    int need = bmpSize(f->width, f->height);
    if (data && *size < need)
        return E_BADPARAM;
    *size = need;
    if (!data)
        return E_NOERROR;
    unsigned char *raw = malloc((size_t)f->width * f->height);
    memcpy(raw, f->image, (size_t)f->width * f->height);
    for (int k = marked ? minutiae(f, points) : 0; k-- > 0;)
        for (int y = points[k].y - 2; y <= points[k].y + 2; y++)
            for (int x = points[k].x - 2; x <= points[k].x + 2; x++)
                if (x >= 0 && y >= 0 && x < f->width && y < f->height)
                    raw[y * f->width + x] = 0;
    toBmp(raw, f->width, f->height, data);
    free(raw);
    return E_NOERROR;
}

static int saveBmp(User *u, int index, int format, int marked, const char *name)
{
    int size = 0, error = fingerBmp(u, index, format, marked, NULL, &size);
    if (error)
        return error;
    unsigned char *data = malloc(size);
    fingerBmp(u, index, format, marked, data, &size);
    error = writeFile(name, data, size);
    free(data);
    return error;
}

int IEngine_GetFingerprintImage(User *u, int index, int format, unsigned char *data, int *size)
{
    return fingerBmp(u, index, format, 0, data, size);
}

int IEngine_SaveFingerprintImage(User *u, int index, int format, const char *name)
{
    return saveBmp(u, index, format, 0, name);
}

int IEngine_GetMinutiaeImage(User *u, int index, int format, unsigned char *data, int *size)
{
    return fingerBmp(u, index, format, 1, data, size);
}

int IEngine_SaveMinutiaeImage(User *u, int index, int format, const char *name)
{
    return saveBmp(u, index, format, 1, name);
}

int IEngine_GetMinutiaePoints(User *u, int index, int *count, Minutia *points)
{
    NEED_FINGER(u, index);
    *count = minutiae(&u->fingers[index], points);
    return E_NOERROR;
}

int IEngine_AttachFingerprintImage(User *u, int index, const unsigned char *bmp)
{
    int w, h;
    NEED_FINGER(u, index);
    int error = fromBmp(bmp, &w, &h, NULL);
    if (error)
        return error;
    Finger *f = &u->fingers[index];
    free(f->image);
    f->image = malloc((size_t)w * h);
    fromBmp(bmp, &w, &h, f->image);
    f->width = w;
    f->height = h;
    return E_NOERROR;
}

int IEngine_SerializeUser(User *u, char images, unsigned char *data, int *size)
{
    NEED_USER(u);
    Buf b = serialize(u, images, 1);
    int error = data && *size < (int)b.size ? E_BADPARAM : E_NOERROR;
    if (data && !error)
        memcpy(data, b.data, b.size);
    *size = b.size;
    free(b.data);
    return error;
}

int IEngine_DeserializeUser(User *u, const unsigned char *data)
{
    NEED_USER(u);
    if (!data)
        return E_NULLPARAM;
    return deserialize(u, data, memcmp(data, "IDKU", 4) ? 0 : rd32(data + 4), 1) ? E_NOERROR : E_BADTEMPLATE;
}

/* Export and import take a template format (ICS, ANSI or ISO) where the header says index. */
int IEngine_ExportUserTemplate(User *u, int format, unsigned char *data, int *size)
{
    NEED_USER(u);
    if (format < 1 || format > 3)
        return E_BADFORMAT;
    int need = 9 + u->count * (4 + FPT_SIZE);
    if (data && *size < need)
        return E_BADPARAM;
    *size = need;
    if (!data)
        return E_NOERROR;
    memcpy(data, "IDKT", 4);
    data[4] = format;
    wr32(data + 5, u->count);
    for (int i = 0; i < u->count; i++) {
        wr32(data + 9 + i * (4 + FPT_SIZE), u->fingers[i].position);
        memcpy(data + 13 + i * (4 + FPT_SIZE), u->fingers[i].tpl, FPT_SIZE);
    }
    return E_NOERROR;
}

int IEngine_ImportUserTemplate(User *u, int format, const unsigned char *data)
{
    NEED_USER(u);
    if (!data)
        return E_NULLPARAM;
    if (memcmp(data, "IDKT", 4) || rd32(data + 5) < 0 || rd32(data + 5) > MAX_FINGERS)
        return E_BADTEMPLATE;
    if (data[4] != format)
        return E_BADFORMAT;
    clearFingers(u);
    u->count = rd32(data + 5);
    for (int i = 0; i < u->count; i++) {
        Finger *f = &u->fingers[i];
        f->position = rd32(data + 9 + i * (4 + FPT_SIZE));
        memcpy(f->tpl, data + 13 + i * (4 + FPT_SIZE), FPT_SIZE);
        f->quality = f->tpl[7];
        f->image = NULL;
        f->width = f->height = 0;
    }
    return E_NOERROR;
}

int IEngine_ConvertRawImage2Bmp(const unsigned char *raw, int width, int height, unsigned char *bmp, int *size)
{
    NEED_INIT();
    if (!raw)
        return E_NULLPARAM;
    if (width <= 0 || height <= 0)
        return E_BADPARAM;
    if (bmp && *size < bmpSize(width, height))
        return E_BADPARAM;
    *size = bmpSize(width, height);
    if (bmp)
        toBmp(raw, width, height, bmp);
    return E_NOERROR;
}

int IEngine_ConvertBmp2RawImage(const unsigned char *bmp, unsigned char *raw, int *width, int *height)
{
    NEED_INIT();
    return fromBmp(bmp, width, height, raw);
}
