package net.prilevex.eagleeye.mybikesetup.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import net.prilevex.eagleeye.mybikesetup.data.ToDo
import net.prilevex.eagleeye.mybikesetup.services.DatabaseService

/**
 * Exposes the to-dos of the bike chosen through setBikeId as LiveData; the value is only written
 * there, through a cast back to the mutable type.
 */
class ToDoPageModel(application: Application) : AndroidViewModel(application) {
    val todos: LiveData<List<ToDo>> by lazy {
        MutableLiveData<List<ToDo>>()
    }
    var bikeId = -1;
    private val database: DatabaseService = DatabaseService.getDatabase(application);
    lateinit var todoObserver: LiveData<List<ToDo>>;
    fun setBikeId(bikeId: Int, owner: LifecycleOwner){
        if (this::todoObserver.isInitialized) {
            todoObserver.removeObservers(owner)
        }
        this.bikeId = bikeId;
        todoObserver = database.bikesService.getTodos(bikeId);
        todoObserver.observe(owner, Observer {
            (todos as MutableLiveData<List<ToDo>>).value = it;
        })
    }


}
