package org.ixretia.wasp.admin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * Deployment interface. Use it to install and uninstall packages.
 */
public interface PackageRepository {

    // package namespaces
    public static final String NAMESPACE_PACKAGE_1_0 = "http://ixretia.com/wasp/package/1.0";
    /**
     * Same namespace strings as in DeploymentDescriptor; they must be kept identical in both
     * places.
     */
    public static final String NAMESPACE_PACKAGE_1_1 = "http://ixretia.com/wasp/package/1.1";
    public static final String NAMESPACE_PACKAGE_1_2 = "http://ixretia.com/wasp/package/1.2";

	/**
	 * @return package contexts installed in repository.
	 */
	String[] getContexts();
	
	/**
	 * @return array of all packages from all contexts installed in
     * repository, or null if no packages are installed.
	 * @see PackageInfo
	 */
	PackageInfo[] getAllPackages();

	/**
	 * @return list with <code>PackageInfo</code> elements with information about
	 * installed packages in specified context, or null if no packages are
	 * installed. null or empty string means default context.
	 * @param context context name.
     * @see PackageInfo    
	 */
	PackageInfo[] getPackages(String context);

	/**
	 * @param pkg package.
	 * @return PackageInfo object for specified package
	 */
	PackageInfo getPackage(Package pkg);

	/**
	 * Get package info object by provide package name and version
	 * parameter.
	 * 
	 * @param symbolicName package name.
	 * @param version package version string.
	 * @param context package context.
	 * @return PackageInfo object for corresponding <code>name</code> and
	 * <code>version</code> of specified package or if context is null it
	 * can return from any of contexts. Null if there is no package with
	 * such <code>name</code> and <code>version</code>.
	 */
	PackageInfo findPackage(String symbolicName, String version, String context);

	/**
	 * Get input stream to package deployment descriptor.
     * 
	 * @param pkg package to get DD.
	 * @return input stream pointing to deployment descriptor, or null if it
	 * is not installed.
	 * @throws IOException if IO error occurs.
	 */
	InputStream getPackageDDAsStream(Package pkg) throws IOException;

	/**
	 * Get input stream to package deployment descriptor packaged in specific context.
     * 
	 * @param pkg package
	 * @param context package context.
	 * @return input stream pointing to deployment descriptor, or null if it
	 * is not installed.
	 * @throws IOException if IO error will happen.
	 */
	InputStream getPackageDDAsStream(Package pkg, String context) throws IOException;

	/**
	 * Get DD of package.
     * 
	 * @param pkg package to get DD.
	 * @return DeploymentDescriptor object, or null if it is not installed.
	 * @throws PackageException if the DD cannot be obtained.
	 */
	DeploymentDescriptor getPackageDDAsObject(Package pkg) throws PackageException;

	/**
	 * Install package.
     * 
	 * @param context package context to be installed in. If context is null
	 * or empty string then use default context.
     * @param isHotDeployed if package should be deployed immediately or not.
     * @param pkgStream stream pointing to package to be installed.
     * @return installed package object.
     * @throws PackageException if package cannot be instaled.
	 * @throws IOException if IO error occurs.
	 */
	Package installPackage(String context, boolean isHotDeployed, InputStream pkgStream) throws PackageException,IOException;

	/**
	 * Install package.
     * 
	 * @param context package context to be installed in. If context is null
	 * or empty string then use default context.
	 * @param isHotDeployed if package should be deployed immediately or not.
	 * @param pkgFile file pointing to package to be installed.
	 * @return installed package object.
	 * @throws PackageException if package cannot be instaled. 
	 * @throws IOException if IO error occurs.
	 */
	Package installPackage(String context, boolean isHotDeployed, File pkgFile) throws PackageException,IOException;

	/**
	 * Uninstall package
     * 
	 * @param pkg package object.
	 * @param isHotDeployed if package should be undeployed immediately or not.
	 * @throws PackageException if package cannot be uninstalled. 
	 */
	void uninstallPackage(Package pkg, boolean isHotDeployed) throws PackageException;

	/**
	 * Reinstall package. Reinstall package with name specified in pkgStream in
	 * specified context.
     *
	 * @param context package context to be reinstalled in. If context is null or
	 * empty string then use default context.
	 * @param isHotDeployed if package should be undeployed immediately or not.
	 * @param pkgStream stream pointing to package.
	 * @param removeData reinstall package and remove all data associated with it (i.e. XAML cache, security policy, etc).
	 * @return installed package object.
	 * @throws PackageException if package cannot be reinstalled.
	 * @throws IOException if IO error will happen.
	 **/
	Package reinstallPackage(String context, boolean isHotDeployed, InputStream pkgStream, boolean removeData) throws PackageException, IOException;

	/**
	 * Reinstall package. Reinstall package with name specified in pkgFile in
	 * specified context.
     *
	 * @param context package context to be reinstalled in. If context is null or
	 * empty string then use default context.
	 * @param isHotDeployed if package should be undeployed immediately or not.
	 * @param pkgFile file pointing to package.
	 * @param removeData reinstall package and remove all data associated with it (i.e. XAML cache, security policy, etc).
	 * @return installed package object.
	 * @throws PackageException if package cannot be reinstalled.
	 * @throws IOException if IO error occurs.
	 **/
	Package reinstallPackage(String context, boolean isHotDeployed, File pkgFile, boolean removeData) throws PackageException, IOException;

	/**
	 * Get InputStream containing this package.
     * 
	 * @param pkg package to get bits from.
	 * @return input stream pointing to package data, or null if it is not installed.
	 * @throws IOException if IO error occurs.
	 */
	InputStream getPackageAsStream(Package pkg) throws IOException;

	/**
	 * Get File containing this package.
     * 
	 * @param pkg package to return as file.
	 * @return package as File.
	 * @throws IOException if IO error occurs.
	 */
	File getPackageAsFile(Package pkg) throws IOException;

	/**
	 * Get system context name. Could be neccessary, for instance, when
	 * configuring the services that should be active only in system
	 * context.
     * 
	 * @return system package context name.
	 */
	String getSystemContext();
}
