// Stand-in for Unisound's IAudioSource: the app-supplied audio in/out through which the engine "plays" its PCM.
package com.unisound.client;

public interface IAudioSource {
    int openAudioIn();

    void closeAudioIn();

    int openAudioOut();

    void closeAudioOut();

    int readData(byte[] buffer, int size);

    int writeData(byte[] buffer, int size);
}
