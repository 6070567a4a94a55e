// Stand-in for the Brilabex platform, the host program that loads this extension and cannot be had here:
// its part of calling a service. It creates the Resource that metadata.xml names, fills the service's
// parameters from name=value arguments or their defaultValue aspect, sets the caller's security context
// (an administrator when the system property brilabex.administrator is true) and calls the service.
package com.brilabex.host;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.ThreadLocalContext;

public final class ServiceRunner
{
    private static final String DEFAULT_VALUE = "defaultValue:";

    public static void main(String[] args) throws Exception
    {
        if (args.length == 0)
        {
            System.err.println("usage: ServiceRunner <service> [name=value ...]");
            System.exit(2);
        }
        System.out.println(call(args[0], Arrays.copyOfRange(args, 1, args.length)));
    }

    public static Object call(String service, String... arguments) throws Exception
    {
        Map<String, String> given = new HashMap<>();
        for (String argument : arguments)
        {
            int eq = argument.indexOf('=');
            if (eq < 0)
                throw new IllegalArgumentException("Expected name=value [" + argument + "]");
            given.put(argument.substring(0, eq), argument.substring(eq + 1));
        }

        Object resource;
        try (InputStream in = ServiceRunner.class.getResourceAsStream("/metadata.xml"))
        {
            Element definition = (Element) XMLUtilities.getDocument(in).getElementsByTagName("Resource").item(0);
            resource = Class.forName(definition.getAttribute("className")).getDeclaredConstructor().newInstance();
        }

        for (Method method : resource.getClass().getMethods())
        {
            BrilabexServiceDefinition definition = method.getAnnotation(BrilabexServiceDefinition.class);
            if (definition == null || !definition.name().equals(service))
                continue;

            Parameter[] parameters = method.getParameters();
            Object[] values = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++)
            {
                BrilabexServiceParameter parameter = parameters[i].getAnnotation(BrilabexServiceParameter.class);
                String value = given.containsKey(parameter.name()) ? given.get(parameter.name()) : defaultValue(parameter.aspects());
                values[i] = convert(value, parameter.baseType());
            }

            ThreadLocalContext.setSecurityContext(new SecurityContext(Boolean.getBoolean("brilabex.administrator")));
            try
            {
                return method.invoke(resource, values);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            finally
            {
                ThreadLocalContext.setSecurityContext(null);
            }
        }
        throw new IllegalArgumentException("No service named [" + service + "]");
    }

    private static String defaultValue(String[] aspects)
    {
        for (String aspect : aspects)
            if (aspect.startsWith(DEFAULT_VALUE))
                return aspect.substring(DEFAULT_VALUE.length());
        return null;
    }

    private static Object convert(String value, String baseType)
    {
        if (value == null)
            return null;
        switch (baseType)
        {
        case "STRING":
        case "THINGNAME":
            return value;
        case "BOOLEAN":
            return Boolean.valueOf(value);
        case "NUMBER":
            return Double.valueOf(value);
        case "INTEGER":
            return Integer.valueOf(value);
        case "JSON":
            return new JSONObject(value);
        default:
            throw new IllegalArgumentException("A " + baseType + " parameter cannot be given as text");
        }
    }
}
