package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for ML Kit's on-device text recognition, which the registries this project reaches do
 * not serve: the recognizer hands the image's bytes to Debian's `tesseract` command (package
 * tesseract-ocr) off the main thread and delivers the text it reads through the Task.
 */
public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> { Task<Text> task = new Task<>();
            new Thread(() -> {
                File file = null;
                try {
                    file = File.createTempFile("recognize", ".img"); Files.write(file.toPath(), image.bytes());
                    Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start();
                    String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) throw new IllegalStateException("Text recognition failed");
                    task.complete(new Text(text.trim()), null);
                } catch (Exception error) { task.complete(null, error); }
                finally { if (file != null) file.delete(); }
            }).start();
            return task; };
    }
}
