/*
 * Implements typed accessor interfaces on top of a data map by using java.lang.reflect.Proxy. For
 * each interface, createMapping builds an immutable table from Method to Delegate once and caches
 * it. The table covers getters, setters, ref, wrapping of nested maps and lists, forRemoval,
 * toJson and equals. MapProxy uses this table to handle calls and falls back to calling the method
 * reflectively on the wrapped CdsData. Data that already implements the interface is returned
 * unchanged, and any other map not of type CdsData is wrapped with CdsData.create.
 */
package com.sap.cds.impl;

import com.google.common.collect.ImmutableMap;
import com.sap.cds.CdsData;
import com.sap.cds.CdsException;
import com.sap.cds.JSONizable;
import com.sap.cds.Row;
import com.sap.cds.Struct;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.CdsPath;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.util.DataUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

public class ProxyCreator implements Struct.ProxyFactory {

    @FunctionalInterface
    interface Delegate {
		Object invoke(CdsData data, Object[] args, Object proxy);
    }

    /**
     * These caches are shared by all threads and filled lazily through createIfAbsentPreferGet.
     */
    private static final ConcurrentMap<Method, Type> GENERIC_RETURN_TYPE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Class<?>, Class[]> CLASS_ARRAY_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Class<?>, ImmutableMap<Method, Delegate>> CLASS_MAPPING_CACHE = new ConcurrentHashMap<>();

	private static final String FOR_REMOVAL = "forRemoval";
    private static final Method JSONIZABLE_TO_JSON;
    private static final Method EQUALS;
    private static final Method FOR_REMOVAL1;
    private static final Method FOR_REMOVAL2;

    static {
        try {
            JSONIZABLE_TO_JSON = JSONizable.class.getDeclaredMethod("toJson");
            EQUALS = Object.class.getDeclaredMethod("equals", Object.class);
            FOR_REMOVAL1 = CdsData.class.getDeclaredMethod(FOR_REMOVAL);
            FOR_REMOVAL2 = CdsData.class.getDeclaredMethod(FOR_REMOVAL, boolean.class);
        } catch (NoSuchMethodException | SecurityException e) {
            throw new AssertionError("Failed to register proxy method", e);
        }
    }

    /**
     * A plain get handles cache hits. On a miss the value is computed, and putIfAbsent keeps
     * whichever value was stored first, so threads racing on the same key may both compute it but
     * all return the same instance.
     */
    private static <K, V> V createIfAbsentPreferGet(Map<K, V> map, K key, Function<? super K, ? extends V> provider) {
        V res = map.get(key);
        if (res == null) {
            V r = provider.apply(key);
            res = map.putIfAbsent(key, r);
            if (res == null) {
                res = r;
            }
        }
        return res;
    }

    private static Type getGenericReturnType(Method method) {
        return createIfAbsentPreferGet(GENERIC_RETURN_TYPE, method, Method::getGenericReturnType);
    }

    @Override
    public <T> T proxy(Map<String, Object> data, Class<T> proxyInterface) {
        return createProxy(data, proxyInterface);
    }

	static <T> T createProxy(Map<String, Object> data, Class<T> proxyInterface) {
		// An object that already implements the interface is returned without creating a proxy.
		if (data != null && proxyInterface.isAssignableFrom(data.getClass())) {
			return (T) data;
		}
		CdsData cdsData = data instanceof CdsData ? (CdsData) data : CdsData.create(data);
		Map<Method, Delegate> mapping = createIfAbsentPreferGet(CLASS_MAPPING_CACHE, proxyInterface,
				ProxyCreator::createMapping);
		// The proxy uses the interface's class loader and a cached one-element interface array.
		return (T) Proxy.newProxyInstance(proxyInterface.getClassLoader(),
				createIfAbsentPreferGet(CLASS_ARRAY_CACHE, proxyInterface, ProxyCreator::toArray),
				new MapProxy(cdsData, mapping));
	}

    static Class[] toArray(Class<?> type) {
        return new Class[] { type };
    }

    static ImmutableMap<Method, Delegate> createMapping(Class<?> type) {
        // getDeclaredMethods covers only methods declared on the interface itself, so inherited
        // methods reach MapProxy's reflective fallback unless registered below. Methods for which
        // delegate returns null are left out.
        ImmutableMap.Builder<Method, Delegate> delegates = Arrays.stream(type.getDeclaredMethods())
				.collect(ImmutableMap::builder, (builder, method) -> {
					Delegate delegate = delegate(method);
					if (delegate != null) {
						builder.put(method, delegate);
					}
				}, (b1, b2) -> b1.putAll(b2.build()));
		// These keys are the Method objects of CdsData, JSONizable and Object, so they match only
		// calls made through those inherited methods.
		registerForRemoval(delegates);
		registerToJson(type, delegates);
		registerEquals(delegates);
		return delegates.build();
	}

	private static void registerForRemoval(ImmutableMap.Builder<Method, Delegate> delegates) {
		// Returning the proxy keeps fluent calls on the typed interface.
		delegates.put(FOR_REMOVAL1, (data, args, proxy) -> {
			data.forRemoval();
			return proxy;
		});
		delegates.put(FOR_REMOVAL2, (data, args, proxy) -> {
			data.forRemoval((Boolean) args[0]);
			return proxy;
		});
	}

	private static void registerToJson(Class<?> type, ImmutableMap.Builder<Method, Delegate> delegates) {
		// toJson is added only for interfaces that extend JSONizable, and it renders the wrapped
		// data.
		if (JSONizable.class.isAssignableFrom(type)) {
			delegates.put(JSONIZABLE_TO_JSON, (data, args, proxy) -> Jsonizer.json(data));
		}
	}

	private static void registerEquals(ImmutableMap.Builder<Method, Delegate> delegates) {
		delegates.put(EQUALS, (data, args, proxy) -> {
			Object other = args[0];
			// A proxy equals itself; otherwise the wrapped data is compared with the other object
			// as passed, so another proxy is not unwrapped first.
			if (proxy == other) {
				return true;
			}
			return data.equals(other);
		});
	}

    private static Delegate delegate(Method method) {
        Delegate delegate = null;
        String methodName = method.getName();
		// Methods named isForRemoval or forRemoval get no delegate of their own; forRemoval is
		// mapped by registerForRemoval.
		if ("isForRemoval".equals(methodName) || FOR_REMOVAL.equals(methodName)) {
			return null;
		} else if ("ref".equals(methodName) && method.getParameterCount() == 0) {
			// When the data is a Row, its ref is returned as a proxy of the method's declared
			// return type; otherwise the result is null.
			delegate = (cdsData, args, proxy) -> {
				if (cdsData instanceof Row) {
					Row row = (Row) cdsData;
					Class<StructuredType> type = (Class<StructuredType>) method.getReturnType();
					return StructuredTypeProxy.create(row.ref(), type);
				}
				return null;
			};
        } else if (isGetter(method)) {
            Delegate getter = getter(method);
            Class<?> type = method.getReturnType();
            // Only strict Map subtypes are wrapped as proxies, so a getter declared to return Map
            // returns the raw value.
            if (Map.class.isAssignableFrom(type) && Map.class != type) {
                return proxyMap(getter, type);
            }
            if (Collection.class.isAssignableFrom(type)) {
                return proxyList(method, getter);
            }
            return getter;
        } else if (isSetter(method)) {
            return setter(method);
        }
        return delegate;
    }

    private static Delegate getter(Method method) {
        // @CdsPath takes precedence over @CdsName, which takes precedence over the name derived
        // from the method name.
        CdsPath path = cdsPath(method);
        if (path != null) {
            return getPath(path.value());
        }
        CdsName name = cdsName(method);
        if (name != null) {
            return get(name.value());
        }
        return get(propertyName(method));
    }

    private static Delegate get(String key) {
		return (data, args, proxy) -> data.get(key);
    }

    private static Delegate getPath(String path) {
        // The path is split on dots once, so "a.b.c" becomes ["a", "b", "c"] for
        // DataUtils.getPath.
        String[] ids = path.split("\\.");
		return (data, args, proxy) -> DataUtils.getPath(data, ids);
    }

    private static Delegate setter(Method method) {
        CdsPath path = cdsPath(method);
        if (path != null) {
            return setPath(path.value());
        }
        CdsName name = cdsName(method);
        if (name != null) {
            return set(name.value());
        }
        return set(propertyName(method));
    }

	private static Delegate set(String key) {
		return (data, args, proxy) -> {
			// The proxy is returned so that both void setters and fluent setters work.
			data.put(key, args[0]);
			return proxy;
		};
	}

    private static Delegate setPath(String path) {
		return (data, args, proxy) -> {
			// Unlike getPath, the dotted string is passed to putPath without splitting it first.
			data.putPath(path, args[0]);
			return proxy;
		};
    }

    private static CdsPath cdsPath(Method method) {
        return method.getAnnotation(CdsPath.class);
    }

    private static CdsName cdsName(Method method) {
        return method.getAnnotation(CdsName.class);
    }

    private static Delegate proxyMap(Delegate getter, Class<?> type) {
		return (data, args, proxy) -> {
			Object value = getter.invoke(data, args, proxy);
			// Values that are already proxies are returned as they are; other values get a new
			// proxy on each call, wrapping the same map so writes go through to it.
			if (value != null && !(value instanceof Proxy)) {
				return createProxy((Map) value, type);
			}
			return value;
		};
    }

    private static Delegate proxyList(Method method, Delegate getter) {
        Type returnType = getGenericReturnType(method);
        // Collection getters must declare a parameterized type. Items are wrapped in a ProxyList
        // only when the item type is a Map class; other collections are returned as is.
        if (returnType instanceof ParameterizedType) {
            Type type = ((ParameterizedType) returnType).getActualTypeArguments()[0];
            if (type instanceof Class && Map.class.isAssignableFrom((Class<?>) type)) {
				Class<?> itemClass = (Class<?>) type;
				return (data, args, proxy) -> {
					Object list = getter.invoke(data, args, proxy);
					return list == null ? null : new ProxyList((List) list, itemClass);
				};
            } else {
                return getter;
            }
        } else {
			throw new CdsException("Return type of accessor interface method " + method.getName() + " must be parameterized");
        }
    }

    private static String propertyName(Method method) {
		String key = method.getName();
		// "getFirstName" becomes "firstName"; "get" alone and names without the prefix, such as
		// "isActive", are kept unchanged.
		if (key.length() > 3 && (key.startsWith("set") || key.startsWith("get"))) {
			key = lowercaseFromThird(key);
		}
		return key;
    }

    private static String lowercaseFromThird(String s) {
		char[] c  = s.toCharArray();
		c[3] = Character.toLowerCase(c[3]);
		return new String(c, 3, s.length() - 3);
    }

    private static boolean isGetter(Method method) {
		// Any method with no parameters and a non-void return type counts as a getter, so name()
		// reads the key "name".
		return method.getParameterCount() == 0 && !method.getReturnType().equals(void.class);
    }

    private static boolean isSetter(Method method) {
		// A setter takes one argument and returns either void or its own declaring interface, for
		// fluent use.
		return method.getParameterCount() == 1
				&& (method.getReturnType().equals(void.class) || method.getReturnType().equals(method.getDeclaringClass()));
    }

    static class MapProxy implements InvocationHandler {

		private final CdsData cdsData;
        private final Map<Method, Delegate> delegates;

        protected MapProxy(CdsData cdsData, Map<Method, Delegate> delegates) {
            this.cdsData = cdsData;
            this.delegates = delegates;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Unmapped methods are invoked reflectively on the CdsData, and reflection failures
            // are wrapped in CdsException with the original exception as the cause.
            Delegate delegate = delegates.get(method);
            if (delegate != null) {
				return delegate.invoke(cdsData, args, proxy);
            }
            try {
				return method.invoke(cdsData, args);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new CdsException("Failed to invoke method " + method.getName(), e);
            }
        }

        CdsData getCdsData() {
            return cdsData;
        }

    }
}
