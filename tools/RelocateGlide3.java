/*
 * Rewrites class files with ASM so that every type name under the Glide package prefix gains a
 * glide3/ prefix. Classes from the jar named first are renamed and written into the output
 * directory. Then the picker classes already in that directory are rewritten in place. Both passes
 * share one remapper, so the names on each side match.
 */
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * ExFilePicker 2.1 was built against Glide 3.7, whose classes share their package with Glide 4.8
 * (which the app uses) but not their methods. This moves Glide 3.7 under glide3/ and points
 * ExFilePicker's classes at it, so each library gets the Glide it was built for.
 * Usage: java -cp asm.jar:asm-commons.jar RelocateGlide3.java GLIDE3_JAR CLASSES_DIR
 */
public class RelocateGlide3 {
    static final String FROM = "com/bumptech/glide/", TO = "glide3/com/bumptech/glide/";
    static final Remapper REMAPPER = new Remapper() {
        @Override
        public String map(String name) {
            // Only names starting with the exact prefix move, so com/bumptech/glide/Glide becomes
            // glide3/com/bumptech/glide/Glide, while every other name passes through unchanged.
            return name.startsWith(FROM) ? TO + name.substring(FROM.length()) : name;
        }
    };

    static byte[] relocate(byte[] bytes) {
        // Flags 0 means stack sizes and frames are copied from the input rather than recomputed.
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassRemapper(writer, REMAPPER), 0);
        return writer.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        Path classes = Paths.get(args[1]);
        try (JarFile jar = new JarFile(args[0])) {
            for (JarEntry e : java.util.Collections.list(jar.entries())) {
                if (!e.getName().endsWith(".class")) continue;
                try (InputStream in = jar.getInputStream(e)) {
                    // The entry path without .class is mapped like a type name, so each file lands
                    // in the folder of its new name.
                    Path out = classes.resolve(REMAPPER.map(e.getName().replace(".class", "")) + ".class");
                    Files.createDirectories(out.getParent());
                    Files.write(out, relocate(in.readAllBytes()));
                }
            }
        }
        List<Path> picker;
        // The walk covers only the picker tree, so the relocated jar classes are not rewritten
        // twice.
        try (Stream<Path> s = Files.walk(classes.resolve("ru/bartwell/exfilepicker"))) {
            picker = s.filter(p -> p.toString().endsWith(".class")).toList();
        }
        for (Path p : picker) {
            // Overwrites each file in place, pointing its Glide references at the relocated
            // copies.
            Files.write(p, relocate(Files.readAllBytes(p)));
        }
        System.out.println("RelocateGlide3: Glide 3.7 under " + TO + ", " + picker.size() + " ExFilePicker classes");
    }
}
