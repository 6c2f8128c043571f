/*
 * Finds JsAPI-annotated methods by reflection and pairs each with an origin that records whether a
 * plugin class or a module class declared it. One entry point reads a Cordova plugin class
 * together with the modules listed in its UseModules annotation. The other reads a single module.
 * Both run the same checks in order: repeated module classes (plugin path only), then methods
 * sharing a name across all sources, then non-void return types. Any violation throws a
 * ModuleLoadingException subclass whose message lists the offending classes or methods.
 */
package com.midavel.android.plugin;

import android.support.annotation.NonNull;

import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Group;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.cordova.CordovaPlugin;

import static com.midavel.tools.functional.Fn.tryCast;
import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Option.option;
import static com.googlecode.totallylazy.Option.some;
import static com.googlecode.totallylazy.Sequences.sequence;

class ActionMethodLoader {
    private final Class<? extends CordovaPlugin> pluginClass;

    public ActionMethodLoader(Class<? extends CordovaPlugin> pluginClass) {
        this.pluginClass = pluginClass;
    }

    /**
      Loads action methods from the plugin class (incl. modules).
     */
    public List<Pair<ActionMethodOrigin, ActionMethod>> loadActionMethods() {
        // The plugin's own methods come first, followed by each module's methods in annotation
        // order. The combined sequence is forced with toList, so the checks and the caller walk
        // the same materialised pairs.
        Sequence<Class<? extends PluginModule>> moduleClasses = getModuleClasses();

        List<Pair<ActionMethodOrigin, ActionMethod>> methods = collectActionMethods(pluginClass)
                .map(method -> Pair.pair(ActionMethodOrigin.fromPlugin(pluginClass), method))
                .join(sequence(moduleClasses)
                        .flatMap(module -> collectActionMethods(module)
                                .map(method ->
                                        Pair.pair(ActionMethodOrigin.fromModule(module), method))
                        )
                )
                .toList();

        // Duplicates are matched by method name alone, across the plugin and every module, so both
        // overloads and the same name in two modules fail. For example, two modules that each
        // declare menuShow produce one block headed "menuShow:" with both Method strings indented
        // under it.
        enforceNoMethodDuplicates(methods, duplicateGroups -> {
            String groups = sequence(duplicateGroups)
                    .map(group -> group.key() + ":\n" +
                            sequence(group.map(method ->
                                    "    " + method.method.toString())).toString("\n")
                    ).toString("\n------------------------\n");

            // Throwing inside the callback stops loading before the return-type check runs, so a
            // duplicate is reported ahead of a wrong return type.
            throw new DuplicateActionMethodsException(String.format(
                    "the following action methods have duplicates:\n" +
                            "%s\n" +
                            "------------------------",
                    groups));
        });

        // Runs only after the duplicate check has passed, and throws on the first non-void method
        // it meets.
        sequence(methods)
                .map(Pair::second)
                .each(Fn.toCallable(method ->
                        enforceActionMethodCorrectness(method.method)));

        return methods;
    }

    /**
      Loads action methods from the plugin module.
     */
    public List<Pair<ActionMethodOrigin, ActionMethod>> loadActionMethods(
            Class<? extends PluginModule> module) {
        // Wraps the one class in a sequence so the same flatMap pipeline as the plugin path can be
        // reused. Only one class is given, so the module-duplicate check does not apply here, but
        // overloads inside the module are still rejected below.
        List<Pair<ActionMethodOrigin, ActionMethod>> methods = sequence(sequence(module))
                .flatMap(klass -> collectActionMethods(klass)
                        .map(method ->
                                Pair.pair(ActionMethodOrigin.fromModule(klass), method))).toList();

        enforceNoMethodDuplicates(methods, duplicateGroups -> {
            String groups = sequence(duplicateGroups)
                    .map(group -> group.key() + ":\n" +
                            sequence(group.map(method ->
                                    "    " + method.method.toString())).toString("\n")
                    ).toString("\n------------------------\n");

            throw new DuplicateActionMethodsException(String.format(
                    "the following action methods have duplicates:\n" +
                            "%s\n" +
                            "------------------------",
                    groups));
        });

        sequence(methods)
                .map(Pair::second)
                .each(Fn.toCallable(method ->
                        enforceActionMethodCorrectness(method.method)));

        return methods;
    }

    @NonNull
    private Sequence<Class<? extends PluginModule>> getModuleClasses() {
        // A plugin without UseModules contributes no modules. The cast selects the Callable
        // overload of getOrElse, so the empty sequence is built only when the annotation is
        // absent.
        Sequence<Class<? extends PluginModule>> moduleClasses = option(
                pluginClass.getAnnotation(UseModules.class))
                .map(modules -> sequence(modules.value()))
                .getOrElse((Callable<Sequence<Class<? extends PluginModule>>>) Sequences::empty);

        // The message lists each repeated class once by its simple name; for example, modules {A,
        // B, A} report "A".
        enforceNoModuleDuplicates(moduleClasses, duplicates -> {
            throw new DuplicateModulesException(String.format(
                    "duplicate module classes in UseModule annotation of class %s: %s",
                    pluginClass.getName(),
                    sequence(duplicates).map(Class::getSimpleName).toString(", ")));
        });

        return moduleClasses;
    }

    private void enforceNoModuleDuplicates(
            Iterable<Class<? extends PluginModule>> modules,
            Fn.VoidUnary<Iterable<Class<? extends PluginModule>>> onDuplicates) {
        // Grouping by the class itself keys on Class equality, so every class that appears more
        // than once is collected a single time.
        Collection<Class<? extends PluginModule>> duplicates = sequence(modules)
                .<Class<? extends PluginModule>>groupBy(klass -> klass)
                .filter(duplicatedGroup -> duplicatedGroup.size() > 1)
                .map(Group::key)
                .toList();

        if (!duplicates.isEmpty()) {
            onDuplicates.apply(duplicates);
        }
    }

    private Sequence<ActionMethod> collectActionMethods(Class<?> klass) {
        // getDeclaredMethods includes private methods but skips inherited ones, so an annotated
        // method on a superclass is never collected. Methods without a JsAPI annotation are
        // filtered out by the null check.
        return sequence(klass.getDeclaredMethods())
                .map(method -> Pair.pair(method, method.getAnnotation(JsAPI.class)))
                .filter(methodSpec -> methodSpec.second() != null)
                .map(methodSpec -> new ActionMethod(
                        methodSpec.first(), methodSpec.second().deserializeArguments()));
    }

    private void enforceNoMethodDuplicates(
            Iterable<Pair<ActionMethodOrigin, ActionMethod>> actionMethods,
            Fn.VoidUnary<Iterable<Group<String, ActionMethod>>> onDuplicates) {
        // Groups the pairs by method name and keeps the groups larger than one. Origins are
        // stripped, so the callback receives only the methods under each name.
        List<Group<String, ActionMethod>> duplicateGroups = sequence(actionMethods)
                .groupBy(methodSpec -> methodSpec.second().method.getName())
                .filter(duplicatedGroup -> duplicatedGroup.size() > 1)
                .map(group -> new Group<>(
                        group.key(), group.map(Pair::second)))
                .toList();

        if (!duplicateGroups.isEmpty()) {
            onDuplicates.apply(duplicateGroups);
        }
    }

    private void enforceActionMethodCorrectness(Method method) {
        // Compared by identity with the primitive void class, so any other return type, including
        // boxed Void, is rejected.
        if (method.getReturnType() != void.class) {
            throw new WrongReturnTypeException(String.format("method return type is not void: %s", method));
        }
    }


    /**
     * Pairs a reflected method with the argument-deserialisation setting read from its JsAPI
     * annotation.
     */
    public static class ActionMethod {
        public final Method method;
        public final JsAPI.DeserializeArguments deserializeArguments;

        public ActionMethod(Method method, JsAPI.DeserializeArguments deserializeArguments) {
            this.method = method;
            this.deserializeArguments = deserializeArguments;
        }
    }

    /**
     * Only the two factories call the private constructor, and each passes one defined option and
     * one empty one. As a result, exactly one of the two fields is set.
     */
    public static class ActionMethodOrigin {
        private final Option<Class<? extends PluginModule>> moduleClass;
        private final Option<Class<? extends CordovaPlugin>> pluginClass;

        public static ActionMethodOrigin fromModule(Class<? extends PluginModule> klass) {
            return new ActionMethodOrigin(some(klass), none());
        }
        public static ActionMethodOrigin fromPlugin(Class<? extends CordovaPlugin> klass) {
            return new ActionMethodOrigin(none(), some(klass));
        }

        private ActionMethodOrigin(Option<Class<? extends PluginModule>> moduleClass,
                                   Option<Class<? extends CordovaPlugin>> pluginClass) {
            this.moduleClass = moduleClass;
            this.pluginClass = pluginClass;
        }

        public boolean isFromModule() {
            return moduleClass.isDefined();
        }
        /**
         * Calls get on the module option, so it only makes sense after isFromModule() has returned
         * true.
         */
        public Class<? extends PluginModule> getModuleClass() {
            return moduleClass.get();
        }

        /**
         * Equality and hashCode both use the same two options, which keeps them consistent when
         * origins are compared or used as keys.
         */
        @Override
        public boolean equals(Object obj) {
            return tryCast(obj, ActionMethodOrigin.class)
                    .is(ref -> moduleClass.equals(ref.moduleClass) && pluginClass.equals(ref.pluginClass));
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(moduleClass).append(pluginClass).toHashCode();
        }
    }


    /**
     * Common base type, so callers can catch every loading failure with one catch clause.
     */
    public static class ModuleLoadingException extends RuntimeException {
        public ModuleLoadingException(String message) {
            super(message);
        }
    }

    public static class WrongReturnTypeException extends ModuleLoadingException {
        public WrongReturnTypeException(String message) {
            super(message);
        }
    }

    public static class DuplicateModulesException extends ModuleLoadingException {
        public DuplicateModulesException(String message) {
            super(message);
        }
    }

    public static class DuplicateActionMethodsException extends ModuleLoadingException {
        public DuplicateActionMethodsException(String message) {
            super(message);
        }
    }
}
