// Native half of org.norletra.jni: SoundStretch reads a 16-bit PCM WAV file, changes its tempo, pitch
// and rate with SoundTouch and writes the result as a 16-bit PCM WAV file.
#include <jni.h>
#include <soundtouch/SoundTouch.h>

#include <algorithm>
#include <cstdint>
#include <cstdio>
#include <cstring>
#include <vector>

class SoundStretch {
public:
    void process(const char *inFile, const char *outFile, float tempo, float pitch, float rate);
};

// Walks the RIFF chunks to "fmt " and "data", so files with other chunks read too.
static bool readWav(const char *path, int &sampleRate, int &channels, std::vector<short> &samples) {
    FILE *file = fopen(path, "rb");
    if (!file) {
        return false;
    }
    char id[4], wave[4];
    uint32_t size;
    bool ok = fread(id, 1, 4, file) == 4 && !memcmp(id, "RIFF", 4) && fread(&size, 4, 1, file) == 1
              && fread(wave, 1, 4, file) == 4 && !memcmp(wave, "WAVE", 4);
    bool hasFormat = false, hasData = false;
    while (ok && !hasData && fread(id, 1, 4, file) == 4 && fread(&size, 4, 1, file) == 1) {
        if (!memcmp(id, "fmt ", 4)) {
            uint16_t format[8];  // format tag, channels, rate (two halves), byte rate, block align, bits
            ok = size >= 16 && fread(format, 2, 8, file) == 8 && format[0] == 1 && format[7] == 16
                 && format[1] > 0;
            channels = format[1];
            sampleRate = format[2] | format[3] << 16;
            hasFormat = ok;
            fseek(file, size - 16 + (size & 1), SEEK_CUR);
        } else if (!memcmp(id, "data", 4) && hasFormat) {
            short buffer[4096];
            size_t read;
            for (uint32_t left = size / 2; left > 0 && (read = fread(buffer, 2, std::min<uint32_t>(left, 4096), file)) > 0; left -= read) {
                samples.insert(samples.end(), buffer, buffer + read);
            }
            hasData = true;
        } else {
            fseek(file, size + (size & 1), SEEK_CUR);
        }
    }
    fclose(file);
    return hasData;
}

static void writeWav(const char *path, uint32_t sampleRate, uint16_t channels, const std::vector<short> &samples) {
    FILE *file = fopen(path, "wb");
    if (!file) {
        return;
    }
    uint32_t dataSize = samples.size() * 2, riffSize = 36 + dataSize, formatSize = 16;
    uint32_t byteRate = sampleRate * channels * 2;
    uint16_t formatTag = 1, blockAlign = channels * 2, bits = 16;
    fwrite("RIFF", 1, 4, file);
    fwrite(&riffSize, 4, 1, file);
    fwrite("WAVEfmt ", 1, 8, file);
    fwrite(&formatSize, 4, 1, file);
    fwrite(&formatTag, 2, 1, file);
    fwrite(&channels, 2, 1, file);
    fwrite(&sampleRate, 4, 1, file);
    fwrite(&byteRate, 4, 1, file);
    fwrite(&blockAlign, 2, 1, file);
    fwrite(&bits, 2, 1, file);
    fwrite("data", 1, 4, file);
    fwrite(&dataSize, 4, 1, file);
    fwrite(samples.data(), 2, samples.size(), file);
    fclose(file);
}

// Tempo and rate are percent changes and pitch is in semitones; an unreadable input writes nothing.
void SoundStretch::process(const char *inFile, const char *outFile, float tempo, float pitch, float rate) {
    int sampleRate, channels;
    std::vector<short> input;
    if (!readWav(inFile, sampleRate, channels, input)) {
        return;
    }
    soundtouch::SoundTouch soundTouch;
    soundTouch.setSampleRate(sampleRate);
    soundTouch.setChannels(channels);
    soundTouch.setTempoChange(tempo);
    soundTouch.setPitchSemiTones(pitch);
    soundTouch.setRateChange(rate);

    std::vector<float> samples(input.begin(), input.end());
    for (float &sample : samples) {
        sample /= 32768.0f;
    }
    soundTouch.putSamples(samples.data(), samples.size() / channels);
    soundTouch.flush();

    std::vector<short> output;
    float buffer[4096];
    unsigned int frames;
    while ((frames = soundTouch.receiveSamples(buffer, 4096 / channels)) > 0) {
        for (unsigned int i = 0; i < frames * channels; i++) {
            output.push_back((short) std::max(-32768.0f, std::min(32767.0f, buffer[i] * 32768.0f)));
        }
    }
    writeWav(outFile, sampleRate, channels, output);
}

extern "C" {

JNIEXPORT jlong JNICALL Java_org_norletra_jni_wrapperJNI_new_1SoundStretch(JNIEnv *, jclass) {
    return (jlong) new SoundStretch();
}

JNIEXPORT void JNICALL Java_org_norletra_jni_wrapperJNI_delete_1SoundStretch(JNIEnv *, jclass, jlong handle) {
    delete (SoundStretch *) handle;
}

JNIEXPORT void JNICALL Java_org_norletra_jni_wrapperJNI_SoundStretch_1process(
        JNIEnv *env, jclass, jlong handle, jobject, jstring inFile, jstring outFile,
        jfloat tempo, jfloat pitch, jfloat rate) {
    const char *in = env->GetStringUTFChars(inFile, nullptr);
    const char *out = env->GetStringUTFChars(outFile, nullptr);
    ((SoundStretch *) handle)->process(in, out, tempo, pitch, rate);
    env->ReleaseStringUTFChars(inFile, in);
    env->ReleaseStringUTFChars(outFile, out);
}

}
