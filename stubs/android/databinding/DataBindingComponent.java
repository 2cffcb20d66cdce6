// Stand-in for the interface that the data binding compiler makes for each app (it needs the
// Android Gradle plugin, which this Maven build has not): this app declares no binding adapters.
package android.databinding;

public interface DataBindingComponent {
}
