// Does for plain Maven what Android's own build does with libraries (AARs): resolves the AAR graph
// of the pom's android.libs / android.testLibs, puts their classes on the class paths, links the
// app's and the libraries' resources with aapt (an R class for each package, resources.ap_), and
// writes the config by which Robolectric finds the manifest and the resources.
import org.apache.maven.RepositoryUtils
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest

def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def base = project.basedir
def target = new File(project.build.directory)
def libsDir = new File(target, 'android-libs')
def types = repoSession.artifactTypeRegistry
// Managed per extension: the same pins for a library's aar as for its jar.
def managed = project.dependencyManagement.dependencies.collect { RepositoryUtils.toDependency(it, types) }.collectMany { d ->
    def a = d.artifact
    [d, d.setArtifact(new DefaultArtifact(a.groupId, a.artifactId, a.classifier, 'aar', a.version))]
}
def declared = project.artifacts.findAll { it.type == 'jar' }.collect { "${it.groupId}:${it.artifactId}" as String } as Set
// AARs that declared dependencies bring (Robolectric's androidx.test) count as test libraries.
def declaredAars = project.artifacts.findAll { it.type == 'aar' }.collect {
    new Dependency(new DefaultArtifact(it.groupId, it.artifactId, 'aar', it.version), 'compile')
}

def roots = { String prop ->
    project.properties[prop].split(',')*.trim().findAll { it }.collect { new Dependency(new DefaultArtifact(it), 'compile') }
}
// One version per group:artifact, as Maven's conflict resolution leaves it.
def graph = { List deps ->
    def found = [:]
    def walk
    walk = { node ->
        def a = node.artifact
        // Conflict resolution leaves a library's children on one of its nodes only: walk them all.
        if (node.dependency) found.putIfAbsent("${a.groupId}:${a.artifactId}" as String, a)
        node.children.each { walk(it) }
    }
    walk(system.collectDependencies(repoSession, new CollectRequest(deps, managed, repos)).root)
    found
}
def mainLibs = graph(roots('android.libs'))
def testLibs = graph(roots('android.libs') + declaredAars + roots('android.testLibs')).findAll { !mainLibs.containsKey(it.key) }

def fetch = { a, String ext ->
    try {
        system.resolveArtifact(repoSession, new ArtifactRequest(
            new DefaultArtifact(a.groupId, a.artifactId, ext, a.version), repos, null)).artifact.file
    } catch (Exception ignored) { null }
}

def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def added = []
def resDirs = []
def packages = [] as Set
def addJar = { a, File file, String scope, String classifier ->
    def art = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId, a.version, scope, 'jar', classifier, handler)
    art.file = file
    added << art
}
[(mainLibs): 'compile', (testLibs): 'test'].each { libs, scope ->
    libs.each { ga, a ->
        if (declared.contains(ga)) return
        def jar = fetch(a, 'jar')
        if (jar) { addJar(a, jar, scope, null); return }
        def aar = fetch(a, 'aar')
        if (!aar) return // a POM without classes
        def dir = new File(libsDir, "${a.groupId}-${a.artifactId}-${a.version}")
        if (!dir.exists()) {
            new java.util.zip.ZipFile(aar).withCloseable { zip ->
                zip.entries().findAll { !it.directory }.each { e ->
                    def out = new File(dir, e.name)
                    out.parentFile.mkdirs()
                    out.bytes = zip.getInputStream(e).bytes
                }
            }
            // aapt (v1) reads neither aapt2's <id .../> nor API 31's android:lStar attribute.
            if (new File(dir, 'res').directory) new File(dir, 'res').eachFileRecurse { f ->
                if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                    def text = f.getText('UTF-8')
                    def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                    if (fixed != text) f.setText(fixed, 'UTF-8')
                }
            }
        }
        def classes = new File(dir, 'classes.jar')
        if (classes.exists()) addJar(a, classes, scope, null)
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each {
            addJar(a, it, scope, it.name - '.jar')
        }
        def res = new File(dir, 'res')
        if (res.directory && res.list().length > 0) resDirs << res
        def manifest = new File(dir, 'AndroidManifest.xml')
        def pkg = manifest.exists() ? manifest.text =~ /package="([^"]+)"/ : null
        if (pkg?.find()) packages << pkg.group(1)
    }
}
project.setResolvedArtifacts(new LinkedHashSet(project.artifacts + added))

// Resources: one R class per package, the app's ids pinned by res/values/public.xml.
def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', manifest.path, '-I', project.properties['android.frameworkRes'],
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.findAll { it && it != 'com.bellazo.app' }.join(':'),
        '-J', rDir.path, '-F', apk.path]
def proc = cmd.execute()
def out = new StringBuilder()
proc.consumeProcessOutput(out, out)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$out")

// Keep the one hand-written com.bellazo.app.R, and fail when aapt gave other numbers.
def generated = new File(rDir, 'com/bellazo/app/R.java')
def ids = { File f ->
    def map = [:]
    def type = null
    f.eachLine { line ->
        def cls = line =~ /class (\w+)/
        if (cls.find() && cls.group(1) != 'R') type = cls.group(1)
        def field = line =~ /int (\w+)\s*=\s*(0x[0-9a-fA-F]+);/
        if (field.find()) map["$type.${field.group(1)}"] = field.group(2).toLowerCase()
    }
    map
}
def mine = ids(new File(base, 'src/main/java/com/bellazo/app/R.java'))
def theirs = ids(generated)
mine.each { k, v ->
    if (theirs[k] != v) throw new IllegalStateException("R.$k is $v in R.java but ${theirs[k]} in the resources")
}
generated.delete()
project.addCompileSourceRoot(rDir.path)

// Robolectric finds the manifest and the resources through this file on the test class path.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.path}
android_resource_apk=${apk.path}
android_merged_assets=${new File(base, 'src/main/assets').path}
android_custom_package=com.bellazo.app
"""
