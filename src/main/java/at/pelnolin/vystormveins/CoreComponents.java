/*
 * Bridges this plugin's Adventure text components to Core's text API, even when the two come from
 * different class loaders. Every Core call is reflective. method looks up a public method, invoke
 * calls it and unwraps failures, and the Codec converts each component on the way in (foreign) or
 * out (local) through the Gson JSON form. Core's Component class is resolved through CoreApi's
 * class loader, so parameter types match the signatures Core actually declares.
 */
package at.pelnolin.vystormveins;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._uiMethods.chat.ChatActionsInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Every place where VystormVeins touches a Core text API, behind one reflective door.
 *
 * <p>Methods are resolved by reflection, and components are converted between this
 * plugin's Adventure classes and the ones visible to Core's class loader.</p>
 */
final class CoreComponents {
    private CoreComponents() {}

    /** The reflected Kyori bridge, resolved once, on first use. */
    private static final class Holder {
        /**
         * This is Core's loader, not this plugin's. A Component looked up through it is the class
         * Core's signatures use, which may differ from the Component imported here.
         */
        static final ClassLoader LOADER = CoreApi.class.getClassLoader();
        /**
         * The holder idiom delays the reflective setup until the first call that touches CODEC. If
         * the Codec constructor throws, that first call gets an ExceptionInInitializerError. Every
         * later call gets a NoClassDefFoundError, because Holder stays uninitialized.
         */
        static final Codec CODEC = new Codec(LOADER);
    }

    /** A language entry of the given lang object, rendered for the viewer as a component. */
    static Component component(Object lang, CommandSender viewer, String key, Object[] args) {
        // The method is looked up on lang's runtime class at every call. args travels as one
        // Object[] element of invoke's varargs, which matches the Object[] parameter.
        return Holder.CODEC.local(invoke(method(lang.getClass(), "component", CommandSender.class,
                String.class, Object[].class), lang, viewer, key, args));
    }

    /** Send a component through Core's platform layer. */
    static void send(API core, CommandSender sender, Component message) {
        // The parameter list names Core's Component class, so the lookup finds the overload Core
        // declares. The message is converted to that class first.
        platform(core, "sendMessage", new Class<?>[] {CommandSender.class, Holder.CODEC.componentType}, sender,
                Holder.CODEC.foreign(message));
    }

    /** A clickable, hoverable, optionally permission-gated text. */
    static Component button(API core, String text, String hover, String needsPermission,
                            Consumer<Player> action) {
        // The receiver is core.message().chat(). The Consumer is handed over as is, and only the
        // returned component passes through the codec.
        return Holder.CODEC.local(invoke(method(ChatActionsInterface.class, "button",
                String.class, String.class, String.class, Consumer.class),
                core.message().chat(), text, hover, needsPermission, action));
    }

    /** Item name as a component, set through Core's platform layer. */
    static void displayName(API core, ItemMeta meta, Component name) {
        platform(core, "displayName", new Class<?>[] {ItemMeta.class, Holder.CODEC.componentType}, meta,
                Holder.CODEC.foreign(name));
    }

    /** Item lore as components, set the same way. */
    static void lore(API core, ItemMeta meta, List<Component> lore) {
        // Lore is declared with a raw List parameter, so each element is converted one by one into
        // an unmodifiable list of Core components.
        platform(core, "lore", new Class<?>[] {ItemMeta.class, List.class}, meta,
                lore.stream().map(Holder.CODEC::foreign).toList());
    }

    private static void platform(API core, String name, Class<?>[] parameters, Object... args) {
        // The method is resolved on the PlatformCompatInterface type and invoked on
        // core.compat().platform(). args must line up with parameters in order and type.
        invoke(method(PlatformCompatInterface.class, name, parameters),
                core.compat().platform(), args);
    }

    /**
     * Conversions between this plugin's bundled Kyori components and the ones the Core API
     * exchanges, through the Gson wire form in both directions. Where the two are the same
     * class the values pass through untouched.
     */
    static final class Codec {
        final Class<?> componentType;
        private final Object serializer;
        private final Method serialize;
        private final Method deserialize;

        Codec(ClassLoader loader) {
            // When both loaders yield the same class, foreign and local return their input and no
            // JSON round trip happens.
            componentType = type(loader, "net.kyori.adventure.text.Component");
            Class<?> serializerType = type(loader, "net.kyori.adventure.text.serializer.gson.GsonComponentSerializer");
            serializer = invoke(method(serializerType, "gson"), null);
            Class<?> contract = type(loader, "net.kyori.adventure.text.serializer.ComponentSerializer");
            serialize = method(contract, "serialize", componentType);
            // Both methods come from the generic ComponentSerializer interface. deserialize's
            // parameter erases to Object, which is why Object.class is needed for the lookup to
            // match.
            deserialize = method(contract, "deserialize", Object.class);
        }

        /** A local component as the API expects it. */
        Object foreign(Component value) {
            if (componentType.isInstance(value)) {
                return value;
            }
            // Example: a local text component becomes a JSON string through the local Gson
            // serializer, and Core's serializer parses that string into Core's own Component.
            return invoke(deserialize, serializer, GsonComponentSerializer.gson().serialize(value));
        }

        /** An API component as a local one. */
        Component local(Object value) {
            // The local class is checked first. Only after that must the value be Core's class,
            // and null fails that second check too.
            if (value instanceof Component component) {
                return component;
            }
            if (!componentType.isInstance(value)) {
                throw new IllegalArgumentException("Not a Core component");
            }
            // Core's serializer returns the JSON as a String, which the local Gson serializer
            // reads back.
            return GsonComponentSerializer.gson().deserialize((String) invoke(serialize, serializer, value));
        }
    }

    private static Class<?> type(ClassLoader loader, String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Missing Core text API: " + name, exception);
        }
    }

    private static Method method(Class<?> owner, String name, Class<?>... parameters) {
        try {
            // getMethod sees only public methods, inherited ones included, and needs the exact
            // parameter types.
            return owner.getMethod(name, parameters);
        } catch (NoSuchMethodException exception) {
            throw new IllegalStateException("Missing Core text method: " + name, exception);
        }
    }

    private static Object invoke(Method method, Object receiver, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException exception) {
            // Unchecked failures thrown inside Core surface with their original type, and only
            // checked causes get wrapped. This catch must come before its supertype
            // ReflectiveOperationException.
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Core text method failed", cause);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot invoke Core text API", exception);
        }
    }
}
