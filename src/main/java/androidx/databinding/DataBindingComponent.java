// Stands for the interface the data binding compiler generates; empty because the app declares no binding adapters.
package androidx.databinding;

public interface DataBindingComponent {
}
