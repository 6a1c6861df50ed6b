// Stand-in for the server's lifecycle and for the server parts that call the temp storage: builds
// the Spring context as the server does, runs the @Activate methods, then calls ITempStorage for
// each command read from standard input, and at the end of input runs the @Deactivate methods.
package com.e1c.chassis.app.lifecycle;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.g5rt.server.uuid.UuidSource;
import com.e1c.g5rt.tempstorage.app.api.ITempStorage;
import com.e1c.g5rt.tempstorage.app.api.TempFileMetadata;
import com.e1c.g5rt.tempstorage.app.api.TempFileToken;
import com.e1c.g5rt.tempstorage.app.api.TempFileTokenRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class LifecycleHost {

    /**
     * The server orders lifecycle steps by their names; this stand-in knows the temp storage's
     * steps only, the directory before the maintenance.
     */
    private static final List<String> STEP_ORDER = List.of("temp-storage-directory", "temp-storage-maintenance");
    private static final String USAGE = String.join(System.lineSeparator(),
            "Commands ('-' stands for an argument not given):",
            "  request <lifetime-seconds> [<name>|- [<size-bytes>|- [<sha256>]]]",
            "  write <token> <file>",
            "  read <token> <file>",
            "  meta <token>",
            "  delete <token>");

    private LifecycleHost() {
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        Path workDirectory = Path.of(args[0]);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(IInstance.class, () -> () -> workDirectory);
        context.registerBean(UuidSource.class, () -> UUID::randomUUID);
        context.scan("com.e1c.g5rt.server.service.tempstorage.internal");
        context.refresh();
        callSteps(context, Activate.class, method -> method.getAnnotation(Activate.class).value());
        System.out.println("Temp storage is ready in " + workDirectory.toAbsolutePath() + ".");

        ITempStorage storage = context.getBean(ITempStorage.class);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            try {
                runCommand(storage, line.trim().split("\\s+"));
            }
            catch (Exception e) {
                System.out.println(e.getClass().getName() + ": " + e.getMessage());
            }
        }

        callSteps(context, Deactivate.class, method -> method.getAnnotation(Deactivate.class).value());
        context.close();
    }

    private static void runCommand(ITempStorage storage, String[] words) throws IOException {
        switch (words[0]) {
            case "request" -> {
                TempFileTokenRequest.Builder request = TempFileTokenRequest.builder()
                        .setTokenLifetime(Duration.ofSeconds(Long.parseLong(words[1])));
                if (isGiven(words, 2)) {
                    request.setFileName(words[2]);
                }
                if (isGiven(words, 3)) {
                    request.setSize(ByteSize.fromBytes(new BigInteger(words[3])));
                }
                if (isGiven(words, 4)) {
                    request.setSha256(words[4]);
                }
                System.out.println(storage.requestToken(request.build()));
            }
            case "write" -> {
                byte[] content = Files.readAllBytes(Path.of(words[2]));
                try (OutputStream output = storage.getWriteStream(TempFileToken.create(words[1]))) {
                    output.write(content);
                }
                System.out.println("written");
            }
            case "read" -> {
                try (InputStream stream = storage.getReadStream(TempFileToken.create(words[1]))) {
                    Files.copy(stream, Path.of(words[2]), StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("read");
            }
            case "meta" -> {
                TempFileMetadata metadata = storage.getFileMetadata(TempFileToken.create(words[1]));
                System.out.println("name: " + metadata.getFileName() + ", size: " + metadata.getFileSize().toBytes());
            }
            case "delete" -> {
                storage.delete(TempFileToken.create(words[1]));
                System.out.println("deleted");
            }
            default -> System.out.println(USAGE);
        }
    }

    private static boolean isGiven(String[] words, int index) {
        return words.length > index && !words[index].equals("-");
    }

    /**
     * Calls the beans' methods that carry the annotation, in STEP_ORDER, or in reverse for
     * deactivation.
     */
    private static void callSteps(ApplicationContext context, Class<? extends Annotation> annotation,
            Function<Method, String> stepName) throws ReflectiveOperationException
    {
        List<Map.Entry<Object, Method>> steps = new ArrayList<>();
        for (String beanName : context.getBeanDefinitionNames()) {
            Object bean = context.getBean(beanName);
            for (Method method : bean.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation)) {
                    steps.add(Map.entry(bean, method));
                }
            }
        }
        steps.sort(Comparator.comparingInt(step -> STEP_ORDER.indexOf(stepName.apply(step.getValue()))));
        if (annotation == Deactivate.class) {
            Collections.reverse(steps);
        }
        for (Map.Entry<Object, Method> step : steps) {
            step.getValue().setAccessible(true);
            step.getValue().invoke(step.getKey());
        }
    }
}
