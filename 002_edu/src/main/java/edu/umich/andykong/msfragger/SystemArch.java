package edu.umich.andykong.msfragger;

final class SystemArch
{

    /**
     * Returns the processor architecture name. On Windows, or when os.name is missing, environment
     * variables are checked before os.arch.
     */
    public static String getArchitecture()
    {
        try
        {
            final String os = System.getProperty("os.name");

            if (os == null || os.toLowerCase().startsWith("win"))
            {
                /*
                 * Check for actual arch
                 */
                // set for 32-bit processes running on 64-bit windows
                final String pA32 = System.getenv("PROCESSOR_ARCHITEW6432");

                if (pA32 != null)
                {
                    return pA32;
                }

                // check os arch
                final String pA = System.getenv("PROCESSOR_ARCHITECTURE");

                if (pA != null)
                {
                    return pA;
                }
            }
            else
            {
                // check java arch
                final String pA = System.getProperty("os.arch");

                if (pA != null)
                {
                    return pA;
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            // swallow and use java arch opt
        }

        // Fallback used when the variables are unset or the lookup threw; it may itself return
        // null.
        return System.getProperty("os.arch");
    }
}
