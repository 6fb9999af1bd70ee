/*
 * libOBDII: the native side of ECU.java. It knows the ECUs of the two spinner lists, gives the
 * adapter commands that reach and read them, and decodes the ELM327 replies (headers on) into
 * values, trouble codes and identification. State is global, guarded by one mutex.
 */
#include <jni.h>
#include <pthread.h>
#include <ctype.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_bridavan_elmscantoyota_ECU_##name

enum { K_NONE, K_ENGINE, K_HYBRID, K_TRANS, K_ABS, K_AIRBAG, K_CRUISE, K_STEER, K_BODY, K_AC,
       K_METER, K_IMMO, K_AUDIO, K_LIGHT, K_SAE };
enum { Q_NONE, Q_TEMP, Q_SPEED, Q_DIST, Q_TORQUE };
enum { M_NONE, M_EXT, M_STD };          /* connection mode: not connected, Toyota, SAE J1979 */

/* One value carried by a reply: raw = bytes [off, off+len) after the service and id bytes,
   shown = raw * mul + add, or ON/OFF by mask. Element id = index + 1. */
typedef struct {
    unsigned char kind, sid, pid, off, len, mask;
    double mul, add;
    unsigned char q;
    char fmt;                            /* i integer, f 1 decimal, g 2 decimals, o ON/OFF */
    signed char slot;                    /* getParameterID slot, -1 none */
    unsigned char ff;                    /* SAE PID also read from freeze frames */
    const char *desc, *unit;
} Elem;

#define PCT (100.0 / 255)
#define TRIM (100.0 / 128)
static const Elem E[] = {
    /* Toyota engine: 2101 engine data, 2102 fuel, 2103 cruise control and transmission */
    {K_ENGINE, 0x21, 1, 0, 2, 0, 0.25, 0, Q_NONE, 'i', 0, 0, "Engine speed", "rpm"},
    {K_ENGINE, 0x21, 1, 2, 1, 0, 1, 0, Q_SPEED, 'i', 1, 0, "Vehicle speed", ""},
    {K_ENGINE, 0x21, 1, 3, 1, 0, 1, -40, Q_TEMP, 'i', 9, 0, "Coolant temperature", ""},
    {K_ENGINE, 0x21, 1, 4, 1, 0, 1, -40, Q_TEMP, 'i', 4, 0, "Intake air temperature", ""},
    {K_ENGINE, 0x21, 1, 5, 2, 0, 0.01, 0, Q_NONE, 'g', 2, 0, "Mass air flow", "g/s"},
    {K_ENGINE, 0x21, 1, 7, 1, 0, 1, 0, Q_NONE, 'f', 3, 0, "Intake manifold pressure", "kPa"},
    {K_ENGINE, 0x21, 1, 8, 1, 0, PCT, 0, Q_NONE, 'f', 5, 0, "Calculated load", "%"},
    {K_ENGINE, 0x21, 1, 9, 1, 0, PCT, 0, Q_NONE, 'f', -1, 0, "Throttle position", "%"},
    {K_ENGINE, 0x21, 1, 10, 2, 0, 0.001, 0, Q_NONE, 'g', 6, 0, "Injector pulse width", "ms"},
    {K_ENGINE, 0x21, 1, 12, 1, 0, 0.5, -64, Q_NONE, 'f', -1, 0, "Ignition advance", "\xC2\xB0"},
    {K_ENGINE, 0x21, 2, 0, 1, 0, TRIM, -100, Q_NONE, 'f', -1, 0, "Short term fuel trim", "%"},
    {K_ENGINE, 0x21, 2, 1, 1, 0, TRIM, -100, Q_NONE, 'f', -1, 0, "Long term fuel trim", "%"},
    {K_ENGINE, 0x21, 2, 2, 1, 0, 0.005, 0, Q_NONE, 'g', -1, 0, "O2 sensor voltage", "V"},
    {K_ENGINE, 0x21, 2, 3, 1, 0, 0.1, 0, Q_NONE, 'f', -1, 0, "Battery voltage", "V"},
    {K_ENGINE, 0x21, 3, 0, 1, 0, 1, 0, Q_SPEED, 'i', 7, 0, "Cruise control set speed", ""},
    {K_ENGINE, 0x21, 3, 1, 1, 1, 1, 0, Q_NONE, 'o', 8, 0, "Cruise control", ""},
    {K_ENGINE, 0x21, 3, 1, 1, 2, 1, 0, Q_NONE, 'o', 12, 0, "Lock-up", ""},
    {K_ENGINE, 0x21, 3, 2, 1, 0, 1, 0, Q_NONE, 'i', 11, 0, "Shift position", ""},
    {K_ENGINE, 0x21, 3, 3, 1, 0, 1, -40, Q_TEMP, 'i', 10, 0, "ATF temperature", ""},
    /* other Toyota ECUs: 2101 */
    {K_HYBRID, 0x21, 1, 0, 1, 0, PCT, 0, Q_NONE, 'f', -1, 0, "HV battery state of charge", "%"},
    {K_HYBRID, 0x21, 1, 1, 2, 0, 0.1, 0, Q_NONE, 'f', -1, 0, "HV battery voltage", "V"},
    {K_TRANS, 0x21, 1, 0, 1, 0, 1, -40, Q_TEMP, 'i', 10, 0, "ATF temperature", ""},
    {K_TRANS, 0x21, 1, 1, 1, 0, 1, 0, Q_NONE, 'i', 11, 0, "Shift position", ""},
    {K_TRANS, 0x21, 1, 2, 1, 1, 1, 0, Q_NONE, 'o', 12, 0, "Lock-up", ""},
    {K_TRANS, 0x21, 1, 3, 1, 0, 1, 0, Q_SPEED, 'i', 1, 0, "Vehicle speed", ""},
    {K_ABS, 0x21, 1, 0, 1, 0, 1, 0, Q_SPEED, 'i', -1, 0, "Vehicle speed", ""},
    {K_ABS, 0x21, 1, 1, 1, 1, 1, 0, Q_NONE, 'o', -1, 0, "Stop lamp switch", ""},
    {K_AIRBAG, 0x21, 1, 0, 1, 1, 1, 0, Q_NONE, 'o', -1, 0, "Driver seat belt buckle", ""},
    {K_CRUISE, 0x21, 1, 0, 1, 0, 1, 0, Q_SPEED, 'i', 7, 0, "Cruise control set speed", ""},
    {K_CRUISE, 0x21, 1, 1, 1, 1, 1, 0, Q_NONE, 'o', 8, 0, "Cruise control", ""},
    {K_STEER, 0x21, 1, 0, 1, 0, 0.1, -12.8, Q_TORQUE, 'f', -1, 0, "Steering torque", ""},
    {K_BODY, 0x21, 1, 0, 1, 1, 1, 0, Q_NONE, 'o', -1, 0, "Driver door", ""},
    {K_BODY, 0x21, 1, 1, 1, 0, 0.1, 0, Q_NONE, 'f', -1, 0, "Battery voltage", "V"},
    {K_AC, 0x21, 1, 0, 1, 0, 1, -40, Q_TEMP, 'i', -1, 0, "Cabin temperature", ""},
    {K_AC, 0x21, 1, 1, 1, 0, 1, -40, Q_TEMP, 'i', -1, 0, "Ambient temperature", ""},
    {K_METER, 0x21, 1, 0, 3, 0, 1, 0, Q_DIST, 'i', -1, 0, "Odometer", ""},
    {K_METER, 0x21, 1, 3, 1, 0, PCT, 0, Q_NONE, 'f', -1, 0, "Fuel level", "%"},
    {K_IMMO, 0x21, 1, 0, 1, 0, 1, 0, Q_NONE, 'i', -1, 0, "Registered keys", ""},
    {K_AUDIO, 0x21, 1, 0, 1, 0, 1, 0, Q_NONE, 'i', -1, 0, "Volume", ""},
    {K_LIGHT, 0x21, 1, 0, 1, 1, 1, 0, Q_NONE, 'o', -1, 0, "Headlights", ""},
    /* SAE J1979 mode 01 (and 02 for freeze frames) */
    {K_SAE, 0x01, 0x04, 0, 1, 0, PCT, 0, Q_NONE, 'f', 5, 1, "Calculated load", "%"},
    {K_SAE, 0x01, 0x05, 0, 1, 0, 1, -40, Q_TEMP, 'i', 9, 1, "Coolant temperature", ""},
    {K_SAE, 0x01, 0x06, 0, 1, 0, TRIM, -100, Q_NONE, 'f', -1, 1, "Short term fuel trim", "%"},
    {K_SAE, 0x01, 0x07, 0, 1, 0, TRIM, -100, Q_NONE, 'f', -1, 1, "Long term fuel trim", "%"},
    {K_SAE, 0x01, 0x0B, 0, 1, 0, 1, 0, Q_NONE, 'f', 3, 1, "Intake manifold pressure", "kPa"},
    {K_SAE, 0x01, 0x0C, 0, 2, 0, 0.25, 0, Q_NONE, 'i', 0, 1, "Engine speed", "rpm"},
    {K_SAE, 0x01, 0x0D, 0, 1, 0, 1, 0, Q_SPEED, 'i', 1, 1, "Vehicle speed", ""},
    {K_SAE, 0x01, 0x0E, 0, 1, 0, 0.5, -64, Q_NONE, 'f', -1, 1, "Ignition advance", "\xC2\xB0"},
    {K_SAE, 0x01, 0x0F, 0, 1, 0, 1, -40, Q_TEMP, 'i', 4, 1, "Intake air temperature", ""},
    {K_SAE, 0x01, 0x10, 0, 2, 0, 0.01, 0, Q_NONE, 'g', 2, 1, "Mass air flow", "g/s"},
    {K_SAE, 0x01, 0x11, 0, 1, 0, PCT, 0, Q_NONE, 'f', -1, 1, "Throttle position", "%"},
    {K_SAE, 0x01, 0x1F, 0, 2, 0, 1, 0, Q_NONE, 'i', -1, 0, "Run time since start", "s"},
    {K_SAE, 0x01, 0x21, 0, 2, 0, 1, 0, Q_DIST, 'i', -1, 0, "Distance with MIL on", ""},
    {K_SAE, 0x01, 0x2F, 0, 1, 0, PCT, 0, Q_NONE, 'f', -1, 0, "Fuel level", "%"},
    {K_SAE, 0x01, 0x42, 0, 2, 0, 0.001, 0, Q_NONE, 'g', -1, 0, "Control module voltage", "V"},
    {K_SAE, 0x01, 0x46, 0, 1, 0, 1, -40, Q_TEMP, 'i', -1, 0, "Ambient temperature", ""},
};
#define NE ((int)(sizeof E / sizeof E[0]))
#define FF_ID 500                        /* freeze frame rows: FF_ID + index of the SAE element */

/* The systems: kind, CAN request id (reply id + 8), K-line address (0: none). */
static const struct { int sys, kind, can, kline; } SYS[] = {
    {0x14, K_ENGINE, 0x7E0, 0x10}, {0x15, K_HYBRID, 0x7E2, 0}, {0x16, K_TRANS, 0x7E1, 0x18},
    {0x17, K_ABS, 0x7B0, 0x28}, {0x18, K_AIRBAG, 0x780, 0x58}, {0x19, K_CRUISE, 0x790, 0},
    {0x1A, K_STEER, 0x7A1, 0x30}, {0x1E, K_BODY, 0x750, 0x40}, {0x32, K_AC, 0x7C4, 0x98},
    {0x3C, K_METER, 0x7C0, 0x60}, {0x46, K_IMMO, 0x740, 0xC0}, {0x50, K_AUDIO, 0x7D0, 0x80},
    {0x28, K_LIGHT, 0x770, 0x70}, {0x01, K_ENGINE, 0x7DF, 0x33},
};
/* The spinner rows: category 0 (Toyota / Lexus) then category 1 (generic OBD-II). */
static const int ROWS[][2] = {
    {0x14, -1}, {0x14, 0x6E}, {0x14, 0x78}, {0x15, -1}, {0x16, -1}, {0x17, -1}, {0x18, -1},
    {0x19, -1}, {0x1A, -1}, {0x1E, -1}, {0x1E, 0x78}, {0x1E, 0x82}, {0x32, -1}, {0x3C, -1},
    {0x3C, 0x78}, {0x3C, 0x82}, {0x46, -1}, {0x50, -1}, {0x28, -1}, {0x28, 0x78}, {0x28, 0x82},
    {1, 0xC8}, {1, 0xC9}, {1, 0xCA}, {0x16, 0xCB}, {1, 0xCB},
};

/* Active tests: row columns and the kind of value text. */
static const struct { int kind; const char *name; int type, min, max, def, step, id; } TESTS[] = {
    {K_ENGINE, "Fuel pump", 0, 0, 1, 0, 1, 1},
    {K_ENGINE, "Injection volume", 1, -12, 25, 0, 1, 2},
    {K_TRANS, "Lock-up solenoid", 0, 0, 1, 0, 1, 3},
};
#define NT ((int)(sizeof TESTS / sizeof TESTS[0]))

/* Model codes the library can name (longest matching prefix wins). */
static const struct { const char *prefix, *model, *engine; int cc, cyl; } MODELS[] = {
    {"ACV3", "Camry", "2AZ-FE", 2362, 4},     {"ACV4", "Camry", "2AZ-FE", 2362, 4},
    {"GSV4", "Camry", "2GR-FE", 3456, 6},     {"ACA3", "RAV4", "2AZ-FE", 2362, 4},
    {"ZZE12", "Corolla", "1ZZ-FE", 1794, 4},  {"NZE12", "Corolla", "1NZ-FE", 1496, 4},
    {"ZRE152", "Corolla", "2ZR-FE", 1798, 4}, {"NHW20", "Prius", "1NZ-FXE", 1497, 4},
    {"ZVW30", "Prius", "2ZR-FXE", 1798, 4},   {"GSU4", "Highlander", "2GR-FE", 3456, 6},
    {"GSE20", "Lexus IS 250", "4GR-FSE", 2499, 6}, {"MCU3", "Lexus RX 300", "1MZ-FE", 2995, 6},
    {"UZJ100", "Land Cruiser 100", "2UZ-FE", 4664, 8},
};

static const struct { int code; const char *text; } DTCS[] = {
    {0x0100, "Mass air flow circuit"}, {0x0101, "Mass air flow circuit range/performance"},
    {0x0110, "Intake air temperature circuit"}, {0x0115, "Engine coolant temperature circuit"},
    {0x0120, "Throttle position sensor circuit"}, {0x0128, "Coolant thermostat (below regulating temperature)"},
    {0x0133, "O2 sensor circuit slow response (bank 1 sensor 1)"}, {0x0135, "O2 sensor heater circuit (bank 1 sensor 1)"},
    {0x0171, "System too lean (bank 1)"}, {0x0172, "System too rich (bank 1)"},
    {0x0300, "Random/multiple cylinder misfire detected"}, {0x0301, "Cylinder 1 misfire detected"},
    {0x0302, "Cylinder 2 misfire detected"}, {0x0303, "Cylinder 3 misfire detected"},
    {0x0304, "Cylinder 4 misfire detected"}, {0x0325, "Knock sensor 1 circuit"},
    {0x0335, "Crankshaft position sensor circuit"}, {0x0340, "Camshaft position sensor circuit"},
    {0x0420, "Catalyst system efficiency below threshold (bank 1)"}, {0x0440, "Evaporative emission control system"},
    {0x0441, "Evaporative emission control system incorrect purge flow"}, {0x0455, "Evaporative emission control system leak (large)"},
    {0x0500, "Vehicle speed sensor"}, {0x0505, "Idle control system"},
    {0x0705, "Transmission range sensor circuit"}, {0x0710, "Transmission fluid temperature sensor circuit"},
    {0x0741, "Torque converter clutch circuit performance or stuck off"}, {0x0750, "Shift solenoid A"},
};

/* Global state. */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int sys, sub, kind, can_id, kline, generic;   /* selected ECU; sys 0 = none */
    int mode, can, status, dash;
    unsigned sae[3], toy, ffmap;                  /* supported bitmaps: 0100/0120/0140, 2100, 0200 */
    double val[NE], ffv[NE];
    char has[NE], ffhas[NE];
    int dtc[3][64], nd[3], frz[256], dtc_done, dtc_read, mil;
    unsigned char idbuf[64];
    int idlen;
    char vin[40], cal[40], model[40], model_name[40], engine[24], spec[24];
    int id_cc, id_cyl;
    int u_temp, u_speed, u_dist, u_torque, u_vol, u_econ;
    int technique;
    double disp, cyl, ipr, injperf, loadcoef, ve, stoich, load, maf, iat, map, ipw, rpm;
} S = {.status = 1, .dash = -1, .ipr = 1, .injperf = 134.23, .loadcoef = 1, .ve = 95, .stoich = 14.7,
         .disp = 1500, .cyl = 4};

/* ---- small helpers ---- */
typedef struct { char *p; size_t n, cap; } SB;

static void sb(SB *b, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int k = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (b->n + k + 1 > b->cap) {
        b->cap = (b->n + k + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    va_start(ap, fmt);
    vsnprintf(b->p + b->n, k + 1, fmt, ap);
    va_end(ap);
    b->n += k;
}

static jstring jstr(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

static jstring sb_ret(JNIEnv *env, SB *b)
{
    jstring s = jstr(env, b->p);
    free(b->p);
    return s;
}

static void cstr(JNIEnv *env, jstring js, char *out, int cap)
{
    out[0] = 0;
    if (!js) return;
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    if (!s) return;
    snprintf(out, cap, "%s", s);
    (*env)->ReleaseStringUTFChars(env, js, s);
}

static int hexv(int c)
{
    if (c >= '0' && c <= '9') return c - '0';
    c = toupper(c);
    return c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

/* Hex digits of s without blanks into h (upper case); -1 when s holds anything else. */
static int hexstr(const char *s, int n, char *h, int cap)
{
    int k = 0;
    for (int i = 0; i < n; i++) {
        if (s[i] == ' ' || s[i] == '\t') continue;
        if (hexv(s[i]) < 0 || k >= cap - 1) return -1;
        h[k++] = toupper(s[i]);
    }
    h[k] = 0;
    return k;
}

static int tobytes(const char *h, int k, unsigned char *b)
{
    for (int i = 0; i + 1 < k; i += 2) b[i / 2] = hexv(h[i]) * 16 + hexv(h[i + 1]);
    return k / 2;
}

/* ---- units and element rows ---- */
static double conv(int q, double v)
{
    switch (q) {
    case Q_TEMP: return S.u_temp == 1 ? v * 1.8 + 32 : v;
    case Q_SPEED: case Q_DIST: return (q == Q_SPEED ? S.u_speed : S.u_dist) == 1 ? v / 1.609344 : v;
    case Q_TORQUE: return S.u_torque == 1 ? v * 0.737562 : v;
    }
    return v;
}

static const char *unit(const Elem *e)
{
    switch (e->q) {
    case Q_TEMP: return S.u_temp == 1 ? "\xC2\xB0" "F" : "\xC2\xB0" "C";
    case Q_SPEED: return S.u_speed == 1 ? "mph" : "km/h";
    case Q_DIST: return S.u_dist == 1 ? "mi" : "km";
    case Q_TORQUE: return S.u_torque == 1 ? "lb-ft" : "Nm";
    }
    return e->unit;
}

static void fmtval(char *out, const Elem *e, int has, double v)
{
    if (e->fmt == 'o') { strcpy(out, has && v != 0 ? "ON" : "OFF"); return; }
    double c = has ? conv(e->q, v) : 0;
    if (e->fmt == 'i') sprintf(out, "%ld", lround(c));
    else sprintf(out, e->fmt == 'f' ? "%.1f" : "%.2f", c);
}

static int in_set(int i)
{
    if (S.mode == M_EXT) return E[i].kind == S.kind;
    if (S.mode == M_STD) return E[i].kind == K_SAE;
    return 0;
}

static int bit(unsigned map, int n) { return n >= 1 && n <= 32 && (map >> (32 - n)) & 1; }

static int supported(int i)
{
    if (!in_set(i)) return 0;
    if (E[i].sid == 0x21) return bit(S.toy, E[i].pid);
    int p = E[i].pid;
    return p > 0 && p <= 0x60 && bit(S.sae[(p - 1) / 32], p - (p - 1) / 32 * 32);
}

static void row(SB *b, int i)
{
    char v[32];
    fmtval(v, &E[i], S.has[i], S.val[i]);
    sb(b, "%s;%02X%02X;%s;%s;%d;0;%d", E[i].desc, E[i].sid, E[i].pid, v, unit(&E[i]),
       supported(i), i + 1);
}

static int slot_id(int s)
{
    for (int i = 0; i < NE; i++)
        if (E[i].slot == s && in_set(i)) return i + 1;
    for (int i = 0; i < NE; i++)
        if (E[i].slot == s && E[i].kind == K_ENGINE) return i + 1;
    return 0;
}

/* ---- trouble codes ---- */
static void dtc_code(char *out, int c)
{
    sprintf(out, "%c%d%03X", "PCBU"[(c >> 14) & 3], (c >> 12) & 3, c & 0xFFF);
}

static void dtc_add(int list, int c)
{
    if (c == 0 || S.nd[list] >= 64) return;
    for (int i = 0; i < S.nd[list]; i++)
        if (S.dtc[list][i] == c) return;
    S.dtc[list][S.nd[list]++] = c;
}

/* ---- reply parsing: ELM327 text into messages (service byte first) ---- */
#define MAXM 16
static struct { int n; unsigned char d[512]; } MSG[MAXM];
static int nmsg;

static void push(const unsigned char *d, int n)
{
    if (nmsg >= MAXM || n <= 0) return;
    if (n > 512) n = 512;
    memcpy(MSG[nmsg].d, d, n);
    MSG[nmsg++].n = n;
}

static void parse_reply(const char *reply, const char *cmd)
{
    struct { int id, need, got; unsigned char d[512]; } tp[4];   /* ISO-TP assembly per CAN id */
    int ntp = 0;
    char h[1200];
    unsigned char b[600];
    nmsg = 0;
    for (const char *s = reply; *s;) {
        int n = strcspn(s, "\r\n>");
        int k = n ? hexstr(s, n, h, sizeof h) : -1;
        s += n;
        if (*s) s++;
        if (k <= 0 || !strcmp(h, cmd)) continue;       /* text line, blank or echo */
        if (S.can) {                                   /* "7E8 03 41 0D 32" */
            if (k % 2 == 0 || k < 5) continue;
            int id = hexv(h[0]) * 256 + hexv(h[1]) * 16 + hexv(h[2]);
            int nb = tobytes(h + 3, k - 3, b), t = b[0] >> 4, j;
            for (j = 0; j < ntp && tp[j].id != id; j++) {}
            if (t == 0) {
                if ((b[0] & 15) && (b[0] & 15) < nb) push(b + 1, b[0] & 15);
            } else if (t == 1 && nb > 2) {
                if (j == ntp) { if (ntp == 4) continue; ntp++; }
                tp[j].id = id;
                tp[j].need = ((b[0] & 15) << 8 | b[1]);
                if (tp[j].need > 512) tp[j].need = 512;
                tp[j].got = nb - 2 < tp[j].need ? nb - 2 : tp[j].need;
                memcpy(tp[j].d, b + 2, tp[j].got);
            } else if (t == 2 && j < ntp && tp[j].got < tp[j].need) {
                int c = nb - 1 < tp[j].need - tp[j].got ? nb - 1 : tp[j].need - tp[j].got;
                memcpy(tp[j].d + tp[j].got, b + 1, c);
                if ((tp[j].got += c) == tp[j].need) push(tp[j].d, tp[j].need);
            }
        } else {                                       /* "48 6B 10 41 0D 32 CS", "83 F1 10 .. CS" */
            if (k % 2 || k < 10) continue;
            int nb = tobytes(h, k, b), sum = 0;
            for (int i = 0; i < nb - 1; i++) sum += b[i];
            if ((sum & 0xFF) != b[nb - 1]) continue;
            int hl = (b[0] & 0x80) && !(b[0] & 0x3F) ? 4 : 3, dl = nb - 1 - hl;
            if (dl < 1 || ((b[0] & 0x80) && (b[0] & 0x3F) && (b[0] & 0x3F) != dl)) continue;
            push(b + hl, dl);
        }
    }
}

/* Printable ASCII of d into out (identification strings). */
static void text(char *out, int cap, const unsigned char *d, int n)
{
    int k = 0;
    for (int i = 0; i < n && k < cap - 1; i++)
        if (d[i] > 0x20 && d[i] < 0x7F && d[i] != ';') out[k++] = d[i];
    out[k] = 0;
}

static void decode(int kind, int sid, int pid, const unsigned char *d, int n, double *val, char *has)
{
    for (int i = 0; i < NE; i++) {
        const Elem *e = &E[i];
        if (e->kind != kind || e->sid != sid || e->pid != pid || e->off + e->len > n) continue;
        unsigned raw = 0;
        for (int j = 0; j < e->len; j++) raw = raw << 8 | d[e->off + j];
        val[i] = e->mask ? ((raw & e->mask) != 0) : raw * e->mul + e->add;
        has[i] = 1;
    }
}

/* One positive message d[0..n) answering request rq; first: the first one of this reply. */
static void handle(const unsigned char *rq, int rn, const unsigned char *d, int n, int first)
{
    int pid = n > 1 ? d[1] : 0;
    switch (rq[0]) {
    case 0x01:
        if (pid % 32 == 0 && pid <= 0x40 && n >= 6)
            S.sae[pid / 32] = (unsigned)d[2] << 24 | d[3] << 16 | d[4] << 8 | d[5];
        if (pid == 1 && n >= 3) S.mil = (d[2] & 0x80) != 0;
        decode(K_SAE, 1, pid, d + 2, n - 2, S.val, S.has);
        break;
    case 0x21:
        if (pid == 0 && n >= 6) S.toy = (unsigned)d[2] << 24 | d[3] << 16 | d[4] << 8 | d[5];
        decode(S.kind, 0x21, pid, d + 2, n - 2, S.val, S.has);
        break;
    case 0x02:
        if (n < 3) break;
        if (pid == 2) {                            /* a new frame: its code, no values yet */
            if (n >= 5) S.frz[d[2]] = d[3] << 8 | d[4];
            memset(S.ffhas, 0, sizeof S.ffhas);
            S.ffmap = 0;
        } else if (pid == 0 && n >= 7) S.ffmap = (unsigned)d[3] << 24 | d[4] << 16 | d[5] << 8 | d[6];
        else decode(K_SAE, 1, pid, d + 3, n - 3, S.ffv, S.ffhas);
        break;
    case 0x03: case 0x07: case 0x18: {
        int list = rq[0] == 0x03 ? 0 : rq[0] == 0x07 ? 1 : rn > 1 ? rq[1] - 1 : -1, i = 1;
        if (list < 0 || list > 2) break;
        if (first) S.nd[list] = 0;
        if (rq[0] == 0x18) i = 3;                  /* 58 sel count codes */
        else if (S.can) i = 2;                     /* 43 count codes */
        for (; i + 1 < n; i += 2) dtc_add(list, d[i] << 8 | d[i + 1]);
        S.dtc_done = 1;
        break;
    }
    case 0x09: case 0x1A: {
        if (pid != 2 && pid != 4 && pid != 0x90 && pid != 0x91 && pid != 0x9B) break;
        if (first) { memset(S.idbuf, 0, sizeof S.idbuf); S.idlen = 0; }
        if (rq[0] == 0x1A || S.can) {              /* whole text in one message */
            int o = rq[0] == 0x1A ? 2 : 3, c = n - o > 64 ? 64 : n - o;
            if (c > 0) { memcpy(S.idbuf, d + o, c); S.idlen = c; }
        } else if (n >= 4 && d[2] >= 1 && d[2] <= 16) {   /* K-line: 4 bytes per numbered message */
            int o = (d[2] - 1) * 4, c = n - 3 > 4 ? 4 : n - 3;
            memcpy(S.idbuf + o, d + 3, c);
            if (o + c > S.idlen) S.idlen = o + c;
        }
        char *dst = pid == 2 || pid == 0x90 ? S.vin : pid == 0x91 ? S.model : S.cal;
        text(dst, 40, S.idbuf, S.idlen);
        break;
    }
    }
}

static void compile(const char *cmd, const char *reply)
{
    char h[64];
    unsigned char rq[32];
    int k = hexstr(cmd, strlen(cmd), h, sizeof h), rn, ok = 0, neg = 0;
    S.status = 1;
    if (k < 2 || k % 2) return;
    rn = tobytes(h, k, rq);
    parse_reply(reply, h);
    for (int m = 0; m < nmsg; m++) {
        const unsigned char *d = MSG[m].d;
        int n = MSG[m].n;
        if (d[0] == 0x7F) {
            if (n >= 2 && d[1] == rq[0] && !(n >= 3 && d[2] == 0x78)) neg = 1;
            continue;
        }
        if (d[0] != ((rq[0] + 0x40) & 0xFF) || (rn >= 2 && (n < 2 || d[1] != rq[1]))) continue;
        if (rq[0] == 0x02 && rn >= 3 && (n < 3 || d[2] != rq[2])) continue;
        handle(rq, rn, d, n, !ok);
        ok = 1;
    }
    S.status = ok ? 0 : neg ? 2 : 1;
}

/* ---- selection ---- */
static void reset_ecu(void)
{
    S.sys = S.sub = S.kind = S.can_id = S.kline = S.generic = 0;
    S.mode = M_NONE;
    S.can = 0;
    S.status = 1;
    S.dash = -1;
    memset(S.sae, 0, sizeof S.sae);
    S.toy = S.ffmap = 0;
    memset(S.has, 0, sizeof S.has);
    memset(S.ffhas, 0, sizeof S.ffhas);
    memset(S.nd, 0, sizeof S.nd);
    memset(S.frz, 0, sizeof S.frz);
    S.dtc_done = S.dtc_read = S.mil = 0;
    S.idlen = 0;
    S.vin[0] = S.cal[0] = S.model[0] = S.model_name[0] = S.engine[0] = S.spec[0] = 0;
    S.id_cc = S.id_cyl = 0;
}

static void reset_all(void)
{
    memset(&S, 0, sizeof S);
    reset_ecu();
    S.ipr = S.loadcoef = 1;
    S.injperf = 134.23;
    S.ve = 95;
    S.stoich = 14.7;
    S.disp = 1500;
    S.cyl = 4;
}

static int select_ecu(int sys, int sub)
{
    reset_ecu();
    int r, s;
    for (r = 0; r < (int)(sizeof ROWS / sizeof ROWS[0]); r++)
        if (ROWS[r][0] == sys && ROWS[r][1] == sub) break;
    if (r == (int)(sizeof ROWS / sizeof ROWS[0])) return -1;
    for (s = 0; SYS[s].sys != sys; s++) {}
    S.sys = sys;
    S.sub = sub;
    S.kind = SYS[s].kind;
    S.can_id = SYS[s].can;
    S.kline = SYS[s].kline;
    S.generic = sub >= 0xC8;
    return 0;
}

static int connected_engine(void) { return S.mode != M_NONE && S.kind == K_ENGINE; }

static void setup(int mode)
{
    S.mode = S.generic ? M_STD : mode;
    S.dash = S.kind == K_ENGINE && (S.sys == 0x14 || S.sys == 1) ? 0 : 1;
}

/* Longest model table prefix of the model code; spec = the part after '-'. */
static void model_auto(void)
{
    int best = -1, bl = 0;
    S.model_name[0] = S.engine[0] = S.spec[0] = 0;
    S.id_cc = S.id_cyl = 0;
    if (!S.model[0]) return;
    const char *dash = strchr(S.model, '-');
    snprintf(S.spec, sizeof S.spec, "%s", dash ? dash + 1 : "");
    for (int i = 0; i < (int)(sizeof MODELS / sizeof MODELS[0]); i++) {
        int l = strlen(MODELS[i].prefix);
        if (l > bl && !strncmp(S.model, MODELS[i].prefix, l)) { best = i; bl = l; }
    }
    if (best < 0) return;
    snprintf(S.model_name, sizeof S.model_name, "%s", MODELS[best].model);
    snprintf(S.engine, sizeof S.engine, "%s", MODELS[best].engine);
    S.id_cc = MODELS[best].cc;
    S.id_cyl = MODELS[best].cyl;
}

/* Fuel flow in l/h by the chosen technique (gasoline 740 g/l). */
static double liters_per_hour(void)
{
    double disp = S.disp / 1000, afr = S.stoich > 0 ? S.stoich : 14.7, maf, lph;
    if (S.rpm <= 0) return 0;
    switch (S.technique) {
    case 0: maf = S.maf; break;
    case 1: {
        double t = (S.u_temp == 1 ? (S.iat - 32) / 1.8 : S.iat) + 273.15;
        maf = t > 0 ? S.rpm / 120 * disp * S.ve / 100 * S.map * 1000 / (287.05 * t) : 0;
        break;
    }
    case 3:
        lph = S.cyl * S.rpm * S.ipr * S.injperf / 60 * S.ipw / 1000 * 60 / 1000;
        return isfinite(lph) && lph > 0 ? lph : 0;
    default: maf = S.rpm / 120 * disp * 1.184 * S.load / 100 * S.loadcoef; break;
    }
    lph = maf / afr / 740 * 3600;
    return isfinite(lph) && lph > 0 ? lph : 0;
}

/* ---- JNI: lists ---- */
#define LOCKED(type, expr) { pthread_mutex_lock(&mu); type r_ = (expr); pthread_mutex_unlock(&mu); return r_; }
#define STRING(...) { SB b = {0}; pthread_mutex_lock(&mu); __VA_ARGS__; pthread_mutex_unlock(&mu); return sb_ret(env, &b); }

FN(jstring, getInitializationStrings)(JNIEnv *env, jobject o)
STRING({
    const char *p = "ATE0;ATL0;ATH1;ATS1;ATAL;ATAT1";
    int a = S.kline;
    switch (S.sys ? S.sub : 0) {
    case -1: sb(&b, "%s;ATSP6;ATSH%03X", p, S.can_id); break;
    case 0x6E: sb(&b, "%s;ATSP5;ATIB10;ATSH81%02XF1", p, a); break;
    case 0x78: sb(&b, "%s;ATSP4;ATIB10;ATIIA%02X;ATSH81%02XF1", p, a, a); break;
    case 0x82: sb(&b, "%s;ATSP3;ATIB10;ATIIA%02X;ATSH81%02XF1", p, a, a); break;
    case 0xC8: sb(&b, "%s;ATSP0", p); break;
    case 0xC9: sb(&b, "%s;ATSP6;ATSH7DF", p); break;
    case 0xCA: sb(&b, "%s;ATSP5;ATIB10;ATSHC133F1\r%s;ATSP4;ATIB10;ATIIA33;ATSHC133F1", p, p); break;
    case 0xCB: sb(&b, "%s;ATSP3;ATIB10;ATIIA33;ATSH686AF1", p); break;
    }
})

FN(jstring, getSendForExtendedPIDs)(JNIEnv *env, jobject o)
STRING(if (S.sys) sb(&b, S.generic ? "0100" : "2100"))

FN(jstring, getSendForStandardPIDs)(JNIEnv *env, jobject o)
STRING(if (S.sys) sb(&b, "0100"))

FN(jstring, getSendForStopTest)(JNIEnv *env, jobject o) { return jstr(env, ""); }

FN(jstring, getSupportedPIDsStrings)(JNIEnv *env, jobject o)
STRING(if (S.mode == M_STD && bit(S.sae[0], 0x20)) sb(&b, "0120;0140"))

FN(jstring, getReadDTCStrings)(JNIEnv *env, jobject o)
STRING({
    if (S.mode == M_STD) sb(&b, "0101;03;07;0202%02X", 0);
    else if (S.mode == M_EXT) sb(&b, S.kind == K_ENGINE ? "0101;1801;1802;1803;020200" : "1801;1802;1803");
})

FN(jstring, getVehicleInfoStrings)(JNIEnv *env, jobject o)
STRING({
    if (S.mode == M_STD) sb(&b, "0902;0904");
    else if (S.mode == M_EXT && S.kind == K_ENGINE) sb(&b, "1A90;1A9B;1A91");
})

FN(jstring, getFreezeFrameString)(JNIEnv *env, jobject o, jint n)
STRING(if (connected_engine() || S.mode == M_STD) sb(&b, "0202%02X;0200%02X", n & 0xFF, n & 0xFF))

FN(jstring, getSupportedFreezeFrameString)(JNIEnv *env, jobject o)
STRING({
    if (connected_engine() || S.mode == M_STD)
        for (int i = 0; i < NE; i++) {
            if (!E[i].ff || (S.ffmap && !bit(S.ffmap, E[i].pid))) continue;   /* what the frame holds */
            char v[32];
            if (S.ffhas[i]) fmtval(v, &E[i], 1, S.ffv[i]); else strcpy(v, "-");
            sb(&b, "%s%s;02%02X;%s;%s;1;0;%d", b.n ? "\r" : "", E[i].desc, E[i].pid, v,
               unit(&E[i]), FF_ID + i);
        }
})

static void sensors(SB *b, int chart)
{
    for (int i = 0; i < NE; i++) {
        if (!supported(i) || (chart && E[i].fmt == 'o')) continue;
        if (b->n) sb(b, "\r");
        row(b, i);
    }
}

FN(jstring, getSupportedSensorsString)(JNIEnv *env, jobject o) STRING(sensors(&b, 0))
FN(jstring, getChartSensorsString)(JNIEnv *env, jobject o) STRING(sensors(&b, 1))

FN(jstring, getElementByIDString)(JNIEnv *env, jobject o, jint id)
STRING(if (S.sys && id >= 1 && id <= NE) row(&b, id - 1))

FN(jint, getParameterID)(JNIEnv *env, jobject o, jint slot)
LOCKED(jint, S.sys && slot >= 0 && slot <= 12 ? slot_id(slot) : 0)

FN(jstring, getSupportedActiveTestsString)(JNIEnv *env, jobject o)
STRING({
    for (int i = 0; i < NT; i++)
        if (S.mode == M_EXT && TESTS[i].kind == S.kind)
            sb(&b, "%s%d;%s;%d;%d;%d;1;%d;%d;%d", b.n ? "\r" : "", i + 1, TESTS[i].name,
               TESTS[i].type, TESTS[i].min, TESTS[i].max, TESTS[i].def, TESTS[i].step, TESTS[i].id);
})

FN(jboolean, isActiveTestsSupported)(JNIEnv *env, jobject o)
{
    pthread_mutex_lock(&mu);
    int r = 0;
    for (int i = 0; i < NT; i++) r |= S.mode == M_EXT && TESTS[i].kind == S.kind;
    pthread_mutex_unlock(&mu);
    return r;
}

FN(jstring, getValueForTestID)(JNIEnv *env, jobject o, jint test, jint value)
STRING({
    int type = -1;
    for (int i = 0; i < NT; i++)
        if (TESTS[i].id == test) type = TESTS[i].type;
    if (type == 0) sb(&b, value ? "ON" : "OFF");
    else if (type == 1) sb(&b, "%d %%", value);
    else sb(&b, "%d", value);
})

FN(jstring, getUtilityStrings)(JNIEnv *env, jobject o)
STRING({
    if (S.mode == M_EXT && S.kind == K_ENGINE) sb(&b, "1000;1002");
    else if (S.mode == M_EXT && S.kind == K_IMMO) sb(&b, "1100;1101;1102");
})

/* ---- JNI: trouble codes ---- */
static void dtc_list(SB *b, int list)
{
    for (int i = 0; i < S.nd[list]; i++) sb(b, "%s%d", i ? ";" : "", S.dtc[list][i]);
}

FN(jstring, getCurrentDTCStrings)(JNIEnv *env, jobject o) STRING(dtc_list(&b, 0))
FN(jstring, getPendingDTCStrings)(JNIEnv *env, jobject o) STRING(dtc_list(&b, 1))
FN(jstring, getHistoryDTCStrings)(JNIEnv *env, jobject o) STRING(dtc_list(&b, 2))

FN(jstring, getFreezeDTCStrings)(JNIEnv *env, jobject o)
STRING(if (S.sys) for (int i = 0; i < 256; i++) sb(&b, "%s%d", i ? ";" : "", S.frz[i]))

FN(void, clearDTCLists)(JNIEnv *env, jobject o)
{
    pthread_mutex_lock(&mu);
    memset(S.nd, 0, sizeof S.nd);
    memset(S.frz, 0, sizeof S.frz);
    pthread_mutex_unlock(&mu);
}

FN(jboolean, isDTCSupported)(JNIEnv *env, jobject o) LOCKED(jboolean, S.mode != M_NONE)
FN(jboolean, isDTCReaded)(JNIEnv *env, jobject o) LOCKED(jboolean, S.dtc_read)
FN(void, setDTCReaded)(JNIEnv *env, jobject o, jboolean r)
{
    pthread_mutex_lock(&mu);
    S.dtc_read = r != 0;
    pthread_mutex_unlock(&mu);
}
FN(jboolean, getMILLamp)(JNIEnv *env, jobject o) LOCKED(jboolean, S.mil)

FN(jstring, getDTCString)(JNIEnv *env, jobject o)
STRING({
    if (S.dtc_done)
        sb(&b, S.nd[0] == 0 ? "No trouble codes" : S.nd[0] == 1 ? "1 trouble code" : "%d trouble codes", S.nd[0]);
})

FN(jstring, getDTCCode)(JNIEnv *env, jobject o, jint c)
{
    char s[16];
    dtc_code(s, c & 0xFFFF);
    return jstr(env, s);
}

FN(jstring, getDTCDescription)(JNIEnv *env, jobject o, jint c)
{
    static const char *groups[] = {"Fuel and air metering", "Fuel and air metering",
        "Fuel and air metering (injector circuit)", "Ignition system or misfire", "Auxiliary emission controls",
        "Vehicle speed, idle control and auxiliary inputs", "Computer output circuit", "Transmission",
        "Transmission", "Transmission"};
    static const char *systems[] = {"Powertrain", "Chassis", "Body", "Network communication"};
    char s[80];
    c &= 0xFFFF;
    for (int i = 0; i < (int)(sizeof DTCS / sizeof DTCS[0]); i++)
        if (DTCS[i].code == c) return jstr(env, DTCS[i].text);
    int sys = c >> 14, digit = (c >> 12) & 3, d = (c >> 8) & 15;
    if (sys == 0 && digit == 0 && d < 10) return jstr(env, groups[d]);
    snprintf(s, sizeof s, "%s system code%s", systems[sys], digit == 1 || digit == 3 ? " (manufacturer specific)" : "");
    return jstr(env, s);
}

/* ---- JNI: connection and replies ---- */
FN(jint, selectECU)(JNIEnv *env, jobject o, jint sys, jint sub)
LOCKED(jint, select_ecu(sys, sub))

FN(void, setupCANProtocol)(JNIEnv *env, jobject o, jboolean on)
{
    pthread_mutex_lock(&mu);
    S.can = on != 0;
    pthread_mutex_unlock(&mu);
}

FN(void, setupExtendedPIDs)(JNIEnv *env, jobject o)
{
    pthread_mutex_lock(&mu);
    if (S.sys) setup(M_EXT);
    pthread_mutex_unlock(&mu);
}

FN(void, setupStandardPIDs)(JNIEnv *env, jobject o)
{
    pthread_mutex_lock(&mu);
    if (S.sys) setup(M_STD);
    pthread_mutex_unlock(&mu);
}

FN(void, compilePID)(JNIEnv *env, jobject o, jstring jcmd, jstring jreply)
{
    static char cmd[256], reply[8192];
    pthread_mutex_lock(&mu);
    cstr(env, jcmd, cmd, sizeof cmd);
    cstr(env, jreply, reply, sizeof reply);
    if (S.sys) compile(cmd, reply); else S.status = 1;
    pthread_mutex_unlock(&mu);
}

FN(jint, getCompilePIDStatus)(JNIEnv *env, jobject o) LOCKED(jint, S.status)
FN(jint, getDashboardMode)(JNIEnv *env, jobject o) LOCKED(jint, S.sys ? S.dash : -1)

FN(void, done)(JNIEnv *env, jobject o)
{
    pthread_mutex_lock(&mu);
    reset_all();
    pthread_mutex_unlock(&mu);
}

/* ---- JNI: identification ---- */
FN(void, setModelAndEngineNameAuto)(JNIEnv *env, jobject o)
{
    pthread_mutex_lock(&mu);
    model_auto();
    pthread_mutex_unlock(&mu);
}

FN(jstring, getVIN)(JNIEnv *env, jobject o) STRING(sb(&b, "%s", S.vin))
FN(jstring, getCalibrationID)(JNIEnv *env, jobject o) STRING(sb(&b, "%s", S.cal))
FN(jstring, getModelCode)(JNIEnv *env, jobject o) STRING(sb(&b, "%s", S.model))
FN(jstring, getModelName)(JNIEnv *env, jobject o) STRING(sb(&b, "%s", S.model_name))
FN(jstring, getEngineName)(JNIEnv *env, jobject o) STRING(sb(&b, "%s", S.engine))
FN(jstring, getVehicleSpec)(JNIEnv *env, jobject o) STRING(sb(&b, "%s", S.spec))
FN(jint, getEngineDisplacement)(JNIEnv *env, jobject o) LOCKED(jint, S.id_cc)
FN(jint, getEngineCylindersCount)(JNIEnv *env, jobject o) LOCKED(jint, S.id_cyl)

/* ---- JNI: units ---- */
#define UNITS(name, field, max) \
    FN(void, set##name)(JNIEnv *env, jobject o, jint u) \
    { pthread_mutex_lock(&mu); S.field = u >= 0 && u <= max ? u : 0; pthread_mutex_unlock(&mu); }
UNITS(TemperatureUnits, u_temp, 1)
UNITS(SpeedUnits, u_speed, 1)
UNITS(DistanceUnits, u_dist, 1)
UNITS(TorqueUnits, u_torque, 1)
UNITS(VolumeUnits, u_vol, 2)
UNITS(FuelEconomyUnits, u_econ, 3)
FN(jint, getTemperatureUnits)(JNIEnv *env, jobject o) LOCKED(jint, S.u_temp)
FN(jint, getSpeedUnits)(JNIEnv *env, jobject o) LOCKED(jint, S.u_speed)
FN(jint, getDistanceUnits)(JNIEnv *env, jobject o) LOCKED(jint, S.u_dist)
FN(jint, getVolumeUnits)(JNIEnv *env, jobject o) LOCKED(jint, S.u_vol)
FN(jint, getFuelEconomyUnits)(JNIEnv *env, jobject o) LOCKED(jint, S.u_econ)

/* ---- JNI: fuel model ---- */
#define SETD(name, field) \
    FN(void, set##name)(JNIEnv *env, jobject o, jdouble v) \
    { pthread_mutex_lock(&mu); S.field = isfinite(v) ? v : 0; pthread_mutex_unlock(&mu); }
SETD(EngineDisplacement, disp)
SETD(CylindersCount, cyl)
SETD(InjectionPerRevolution, ipr)
SETD(InjectorPerformance, injperf)
SETD(EngineLoadCoefficient, loadcoef)
SETD(VolumetricEfficiency, ve)
SETD(StoichiometricFactor, stoich)
SETD(CalcLoad, load)
SETD(MAF, maf)
SETD(IntakeAirTemp, iat)
SETD(MAP, map)
SETD(InjectorPulseWidth, ipw)
SETD(RPM, rpm)

FN(void, setFuelConsumptionTechnique)(JNIEnv *env, jobject o, jint t)
{
    pthread_mutex_lock(&mu);
    S.technique = t >= 0 && t <= 3 ? t : 2;
    pthread_mutex_unlock(&mu);
}

FN(jdouble, getLitersPerHour)(JNIEnv *env, jobject o) LOCKED(jdouble, liters_per_hour())
