/*
 * Builds the app configuration from three JSON sources, base and app settings from raw resources
 * plus the server config, each tagged with its own priority. It binds every @Param field of the
 * config object tree to a Binding, turns matched raw entries into Parameters, and narrows them in
 * a fixed order: deprecation, overrides, priority, fallbacks, missing defaults. Each step reads
 * and mutates the shared parameters list left by the one before. Each remaining parameter is
 * finally converted by the adapter registered for its binding's value class and written into the
 * bound field or dictionary.
 */
package com.midavel.android.app_config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.midavel.android.R;
import com.midavel.tools.HashSetMultimap;
import com.midavel.tools.cache.stream.JsonStreamIO;
import com.midavel.tools.log.Logger;
import com.googlecode.totallylazy.Group;
import com.googlecode.totallylazy.Maps;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.comparators.Maximum;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import static com.midavel.tools.functional.Fn.forEach;
import static com.midavel.tools.functional.Fn.ifSome;
import static com.googlecode.totallylazy.Callables.apply;
import static com.googlecode.totallylazy.Maps.map;
import static com.googlecode.totallylazy.Maps.multiMap;
import static com.googlecode.totallylazy.Option.option;
import static com.googlecode.totallylazy.Option.some;
import static com.googlecode.totallylazy.Pair.pair;
import static com.googlecode.totallylazy.Sequences.empty;
import static com.googlecode.totallylazy.Sequences.flatten;
import static com.googlecode.totallylazy.Sequences.sequence;
import static java.lang.String.format;

class ParameterResolver {
    /**
     * Keyed by value class. Its key set also decides in bind whether a field is a leaf value or a
     * nested object to recurse into.
     */
    private final Map<Class, ParameterIoAdapter> parameterIoAdapters = new HashMap<Class, ParameterIoAdapter>();
    private final Logger logger = new Logger(getClass().getSimpleName());

    private final Map<String, Binding> bindingsById = new HashMap<>();
    /**
     * Raw entries whose id matched a binding. An id may appear several times, once per source
     * priority.
     */
    private final Collection<RawParameter> boundRawParameters = new LinkedList<>();
    /**
     * Working list; every resolve step removes from or adds to it.
     */
    private final List<Parameter> parameters = new LinkedList<>();
    private final Map<String, ParameterGroup> groupsByName = new HashMap<>();
    /**
     * Maps an overriding parameter id to the parameters whose description names it in
     * overriddenBy.
     */
    private final HashSetMultimap<String, Parameter> overridden = new HashSetMultimap<>();
    private final Context context;

    ParameterResolver(Context context) {
        this.context = context;
        setupParameterIoAdapters();
    }

    void applyServerConfig(AppConfig appConfig, JSONObject serverConfig, Option<ProgressCallback> progressCallback) {
        JSONObject baseSettings;
        JSONObject appSettings;
        try {
            // An unreadable resource is replaced by an empty object, so that source contributes no
            // parameters instead of aborting the whole load.
            baseSettings = JsonStreamIO.INSTANCE.read(context.getResources().openRawResource(R.raw.base_settings));
        } catch (IOException e) {
            e.printStackTrace();
            baseSettings = new JSONObject();
        }
        try {
            appSettings = JsonStreamIO.INSTANCE.read(context.getResources().openRawResource(R.raw.app_settings));
        } catch (IOException e) {
            e.printStackTrace();
            appSettings = new JSONObject();
        }

        // The three per-priority sequences are joined into one. Priority is carried on each raw
        // parameter, so later steps compare priorities rather than rely on this order.
        final Iterable<RawParameter> rawParameters = sequence(
                Utils.readRawParametersFromJson(baseSettings, Parameter.Priority.BASE),
                Utils.readRawParametersFromJson(appSettings, Parameter.Priority.APP),
                Utils.readRawParametersFromJson(serverConfig, Parameter.Priority.SERVER)
        )
                .reduce(Sequences::join);
        bind(rawParameters, appConfig, "config");
        logger.log("----- BINDINGS (%s) -----", bindingsById.values().size());
        forEach(bindingsById.values(), logger::logObject);

        logger.log("----- RAW PARAMETERS (%s) -----", boundRawParameters.size());
        forEach(boundRawParameters,logger::logObject);

        createParameters();
        logger.log("----- PARAMETERS (%s) -----", parameters.size());
        Collections.sort(parameters, Parameter::compareId);
        forEach(parameters, logger::logObject);

        logger.log("----- GROUPS (%s) -----", groupsByName.values().size());
        forEach(groupsByName.values(), logger::logObject);

        resolveDeprecatedParameters();
        logger.log("----- AFTER DEPRECATION (%s) -----", parameters.size());
        forEach(parameters, logger::logObject);

        resolveOverriddenParameters();
        logger.log("----- AFTER OVERRIDDEN (%s) -----", parameters.size());
        forEach(parameters, logger::logObject);

        resolveParameterPriorities();
        logger.log("----- AFTER PRIORITIES (%s) -----", parameters.size());
        forEach(parameters, logger::logObject);

        resolveFallbackParameters();
        Collections.sort(parameters, (a, b) -> a.id.compareTo(b.id));
        logger.log("----- AFTER FALLBACKS (%s) -----", parameters.size());
        forEach(parameters, logger::logObject);

        resolveMissingParameters();
        Collections.sort(parameters, (a, b) -> a.id.compareTo(b.id));
        logger.log("----- AFTER MISSING (%s) -----", parameters.size());
        forEach(parameters, logger::logObject);

        // Progress is reported before each write as i / size. With 4 parameters it reports 0,
        // 0.25, 0.5, 0.75, and nothing when the list is empty.
        for(int i = 0; i < parameters.size(); i++) {
            final float progress = i / (float) parameters.size();
            progressCallback.each(p -> { p.onProgress(progress); return null; });

            Parameter parameter = parameters.get(i);

            Binding binding = bindingsById.get(parameter.id);
            // The binding supplies both the value class that selects the adapter and the target to
            // write the converted value into.
            binding.write(parameterIoAdapters.get(binding.valueClass).read(parameter));
        }
        logger.log("----- AFTER WRITING VALUES (%s) -----", parameters.size());
    }

    /**
     * Walks the declared fields of object recursively, using parentId to build dotted ids.
     * Validation failures and reflection errors are thrown as exceptions rather than skipped.
     */
    private void bind(Iterable<RawParameter> rawParameters, Object object, String parentId) {
        for(Field field : object.getClass().getDeclaredFields()) {
            Param description = field.getAnnotation(Param.class);
            if (description == null) continue;

            if (description.name().isEmpty()) throw new IllegalArgumentException(format("parameter name is empty for field '%s'", field));

            if (description.group().startsWith("@")) throw new IllegalArgumentException(format("group name should not start with '%s' (reserved): %s", "@", description.group()));

            String id = Utils.makeId(parentId, description.name());
            // A void or Void valueClass in the annotation means "not set", so the field's own type
            // is used.
            boolean valueClassIsDefined = description.valueClass() != void.class && description.valueClass() != Void.class;
            Class valueClass = valueClassIsDefined ? description.valueClass() : field.getType();
            if (parameterIoAdapters.containsKey(valueClass)) {
                if (field.getType() == Dictionary.class) {
                    Dictionary dictionary = new Dictionary();
                    try {
                        field.setAccessible(true);
                        field.set(object, dictionary);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }

                    final Map<String, Binding> bindings = new HashMap<>();
                    final String prefix = id + ".";
                    // Every raw id under the prefix becomes a dictionary key. For example, with id
                    // config.icons, the raw id config.icons.home yields key home.
                    for (RawParameter rawParameter : sequence(rawParameters).filter(x -> x.id.startsWith(prefix)).toList()) {
                        final String rawParameterId = rawParameter.id;
                        // The local map keeps one binding per raw id even when several priorities
                        // supply that id, while each raw parameter is still recorded as bound.
                        Binding binding = bindings.get(rawParameterId);
                        if (binding == null) {
                            String key = rawParameterId.substring(prefix.length());
                            binding = new DictionaryKeyBinding(description, rawParameterId, valueClass, registerGroup(description), dictionary, key);
                        }
                        bindings.put(rawParameterId, binding);
                        boundRawParameters.add(rawParameter);
                    }

                    for (Binding binding : bindings.values()) {
                        bindingsById.put(binding.id, binding);
                    }
                } else {
                    bindingsById.put(id, new ObjectFieldBinding(description, id, valueClass, registerGroup(description), object, field));
                    boundRawParameters.addAll(sequence(rawParameters).filter(x -> x.id.equals(id)));
                }
            } else {
                Object innerObject;
                if (field.getType() == Dictionary.class) {
                    throw new RuntimeException(format("dictionary '%s' must have a valid valueClass parameter in @%s annotation", field.getName(), Param.class.getSimpleName()));
                }
                try {
                    // A type with no adapter is treated as a nested config object. It needs a
                    // no-argument constructor, and its fields are bound under this field's id.
                    innerObject = valueClass.newInstance();
                    field.setAccessible(true);
                    field.set(object, innerObject);
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }

                bind(rawParameters, innerObject, id);
            }
        }
    }

    private ParameterGroup registerGroup(Param description) {
        // An empty group name gets a fresh unique group, so the binding stands alone. Bindings
        // with the same non-empty name share one ParameterGroup.
        String groupName = description.group().isEmpty() ? ParameterGroup.newUniqueName() : description.group();
        final ParameterGroup group = option(groupsByName.get(groupName)).getOrElse(() -> new ParameterGroup(groupName));
        groupsByName.put(group.name, group);
        return group;
    }

    private void createParameters() {
        for(RawParameter rawParameter : boundRawParameters) {
            // Each raw parameter here was added during bind only when its id had a binding, so the
            // lookups find one.
            Param description = bindingsById.get(rawParameter.id).description;
            ParameterGroup group = bindingsById.get(rawParameter.id).group;
            Parameter parameter = new Parameter(rawParameter, group, description);

            parameter.group.add(parameter);
            parameters.add(parameter);
            if (!description.overriddenBy().isEmpty()) overridden.put(description.overriddenBy(), parameter);
        }
    }

    private void resolveDeprecatedParameters() {
        final Set<ParameterGroup> removedGroups = new HashSet<>();
        // Builds a map from a deprecating binding's group to the distinct groups of the parameters
        // whose deprecatedBy names a binding in it. Parameters whose deprecatedBy matches no
        // binding take no part.
        final Map<ParameterGroup, List<ParameterGroup>> deprecationTree = multiMap(sequence(
                sequence(parameters)
                        .map(parameter -> pair(parameter, parameter.description.deprecatedBy()))
                        .map(pair -> pair.second(apply(Maps::get, bindingsById)))
                        .filter(pair -> pair.second().isDefined())
                        .map(pair -> pair.second(Option::get))
                        .map(pair -> pair.second(binding -> binding.group))
                        .toList()
        )
                .groupBy(Pair::second)
                .map(xs -> new Group<>(xs.key(), xs.map(Pair::first).map(Parameter::group).unique()))
                .flatMap(xs -> xs.map(x -> pair(xs.key(), x))));

        for(Parameter parameter : parameters) {
             // Collects every parameter in the groups that this parameter's group deprecates.
             List<Parameter> parametersDeprecatedBy = flatten(Maps.get(deprecationTree, parameter.group).map(Sequences::sequence).getOrElse(empty())).toList();
             // The fold starts at LOWEST, so a group that deprecates nothing yields LOWEST.
             Parameter.Priority maxPriority = sequence(parametersDeprecatedBy).map(Parameter::priority).fold(Parameter.Priority.LOWEST, Maximum.methods::maximum);
             // Whole groups are dropped. If this parameter's priority ordinal is at least that of
             // every deprecated parameter, the old groups lose; otherwise this parameter's own
             // group is removed instead.
             if (parameter.priority.ordinal() >= maxPriority.ordinal()) removedGroups.addAll(sequence(parametersDeprecatedBy).map(Parameter::group).unique().toSet());
             else removedGroups.add(parameter.group);
        }

        // Removal runs after the scan, so the loop above never changes the list it iterates.
        for(Parameter parameter : sequence(parameters).filter(parameter -> removedGroups.contains(parameter.group)).toList()) {
            parameters.remove(parameter);
            logger.log("DEPRECATED OUT %s", parameter);
        }
    }

    private void resolveOverriddenParameters() {
        Collection<Parameter> losers = new LinkedList<>();
        for(Parameter overriding : parameters) {
            for(Parameter overriddenOne : overridden.get(overriding.id)) {
                // On equal priority the overriding parameter wins; otherwise the one with the
                // higher priority ordinal stays.
                if (overriding.priority.ordinal() >= overriddenOne.priority.ordinal()) losers.add(overriddenOne);
                else losers.add(overriding);
            }
        }

        for(Parameter parameter : losers) {
            parameters.remove(parameter);
            logger.log("OVERRIDDEN OUT %s", parameter);
        }
    }

    /**
     * Keeps one parameter per id: the one with the highest priority ordinal. On a tie the later
     * one in list order replaces the earlier.
     */
    private void resolveParameterPriorities() {
        Map<String, Parameter> mapById = new HashMap<>();
        Collection<Parameter> removed = new LinkedList<>();

        for (Parameter parameter : parameters) {
            Parameter top = mapById.get(parameter.id);
            if (top != null && top.priority.ordinal() > parameter.priority.ordinal()) {
                removed.add(parameter);
                continue;
            }
            if (top != null) {
                removed.add(top);
            }
            top = parameter;
            mapById.put(parameter.id, top);
        }

        for (Parameter parameter : removed) {
            parameters.remove(parameter);
            logger.log("PRIORITIZE OUT %s", parameter);
        }
    }

    private void resolveFallbackParameters() {
        // The map is not updated inside the loop, so a parameter added here cannot act as another
        // binding's fallback in the same pass.
        Map<String, Parameter> mapById = mapParameterById();
        sequence(parameters).forEach(x -> mapById.put(x.id, x));
        for(Binding binding : bindingsById.values()) {
            String fallbackId = binding.description.fallback();
            if (!fallbackId.isEmpty()) {
                // A fallback is used only when the binding has no parameter of its own and the
                // fallback id still has one after the earlier steps.
                if (!mapById.containsKey(binding.id) && mapById.containsKey(fallbackId)) {
                    Parameter fallbackParameter = mapById.get(fallbackId);
                    parameters.add(new Parameter(binding, fallbackParameter));
                }
            }
        }
    }

    private void resolveMissingParameters() {
        Map<String, Parameter> mapById = mapParameterById();
        sequence(parameters).forEach(x -> mapById.put(x.id, x));

        // A binding without a parameter tries, in order: the parameter of the id it is
        // deprecatedBy, the parameter of a binding deprecated by it, then its adapter's default
        // value. If none applies, nothing is added and the field keeps its state from bind.
        for(Binding binding : bindingsById.values()) {
            if (!mapById.containsKey(binding.id))
                ifSome(
                    Maps.get(mapById, binding.description.deprecatedBy())
                    .map(x -> new Parameter(binding, x))
                    .orElse(() ->
                        sequence(bindingsById.values())
                        .find(x -> x.description.deprecatedBy().equals(binding.id))
                        .map(Binding::id)
                        .flatMap(apply(Maps::get, mapById))
                        .map(x -> new Parameter(binding, x))
                    )
                    .orElse(parameterWithDefaultValue(binding)),
            parameter -> {
                logger.log("WAS MISSING: %s", parameter);
                parameters.add(parameter);
            });
        }
    }

    private Option<Parameter> parameterWithDefaultValue(Binding binding) {
        // The default comes from the adapter for the binding's value class, not from the
        // annotation; the annotation only says whether one is wanted.
        return binding.description.hasDefaultValue()
            ? some(parameterIoAdapters.get(binding.valueClass))
                .map(ParameterIoAdapter::defaultValue)
                .map(defaultValue -> new Parameter(binding, defaultValue))
            : Option.none();
    }

    private Map<String, Parameter> mapParameterById() {
        // Built after the priority step, when ids in the list are unique.
        return map(sequence(parameters).map(x -> pair(x.id, x)));
    }

    private void setupParameterIoAdapters() {
        BooleanParameterIoAdapter booleanParameterIoAdapter = new BooleanParameterIoAdapter();
        IntegerParameterIoAdapter integerParameterIoAdapter = new IntegerParameterIoAdapter();
        FloatParameterIoAdapter floatParameterIoAdapter = new FloatParameterIoAdapter();
        // Primitive and boxed classes share one adapter because field.getType() reports the
        // primitive class for primitive fields.
        parameterIoAdapters.put(boolean.class, booleanParameterIoAdapter);
        parameterIoAdapters.put(Boolean.class, booleanParameterIoAdapter);
        parameterIoAdapters.put(int.class, integerParameterIoAdapter);
        parameterIoAdapters.put(Integer.class, integerParameterIoAdapter);
        parameterIoAdapters.put(float.class, floatParameterIoAdapter);
        parameterIoAdapters.put(Float.class, floatParameterIoAdapter);
        parameterIoAdapters.put(String.class, new StringParameterIoAdapter());
        parameterIoAdapters.put(Color.class, new ColorParameterIoAdapter());
        parameterIoAdapters.put(Bitmap.class, new BitmapParameterIoAdapter(context));
    }

    interface ProgressCallback {
        void onProgress(float progress);
    }
}
