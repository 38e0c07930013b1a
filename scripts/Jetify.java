// Run by android-build.sh: unpacks library jars into a classes folder, doing on the way what
// Android's build does with jetifier on: their support-library references point at the androidx
// classes that appcompat brings.
// Usage: java -cp asm.jar:asm-commons.jar scripts/Jetify.java OUT_DIR JAR...
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Jetify {
    public static void main(String[] args) throws Exception {
        // Only these five support classes are renamed; any other android/support reference is left
        // as it is and has to be added here to be rewritten.
        SimpleRemapper remapper = new SimpleRemapper(Opcodes.ASM9, Map.of(
                "android/support/annotation/NonNull", "androidx/annotation/NonNull",
                "android/support/v4/app/ActivityCompat", "androidx/core/app/ActivityCompat",
                "android/support/v4/app/Fragment", "androidx/fragment/app/Fragment",
                "android/support/v4/app/FragmentActivity", "androidx/fragment/app/FragmentActivity",
                "android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"));
        // args[0] is the output folder, so the jars start at index 1.
        for (int i = 1; i < args.length; i++) {
            try (JarFile jar = new JarFile(args[i])) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    JarEntry entry = e.nextElement();
                    // Entries that are not classes, such as manifests and resources, are not
                    // copied at all.
                    if (!entry.getName().endsWith(".class")) {
                        continue;
                    }
                    // Flags 0 keep the read frames and stack sizes as they are, since renaming
                    // types changes neither.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(jar.getInputStream(entry)).accept(new ClassRemapper(writer, remapper), 0);
                    // The entry path keeps the package folders. If two jars hold the same class,
                    // the later jar's copy overwrites the earlier one.
                    Path out = Path.of(args[0], entry.getName());
                    Files.createDirectories(out.getParent());
                    Files.write(out, writer.toByteArray());
                }
            }
        }
    }
}
